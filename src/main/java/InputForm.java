/*
 * Shows a form with a prompt, two text fields and some text, prefilled from GameStorage.playerName
 * and GameStorage.password. On OK it writes the values back and saves; any other command clears
 * them. In both cases commandAction() removes the items and commands and returns the display to
 * the canvas. GameStorage.formShowing and active are set while the form is up. show() must come
 * first, because the fields and commands that commandAction() reads are only created there.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class InputForm extends Form implements CommandListener
{
	
	private MIDlet midlet = null;
	private Canvas canvas = null;
	public String primaryValue, secondaryValue;
	private TextField primaryField, secondaryField;
	private Command okCommand, cancelCommand;
	public int active = 0;
	private int mode;
	
	public InputForm(MIDlet midlet, Canvas canvas)
	{
		super(GameStorage.textTable.getString(1));
		
		this.midlet = midlet;
		this.canvas = canvas;
		
		primaryValue = null;
		secondaryValue = null;
		okCommand = null;
		cancelCommand = null;
		active = 0;
	}
	
	public final void show(int formMode, String prompt)
	{
		GameStorage.formShowing = true;
		mode = formMode;
		
		primaryValue = GameStorage.playerName;
		secondaryValue = GameStorage.password;
		
		switch(mode)
		{
		case 1:
			// Modes 1 and 4 differ only in field length (10 or 30 characters) and the OK label
			// string. Any other mode appends nothing and adds no commands.
			primaryField = new TextField(
					GameStorage.textTable.getString(39) + ":", 
					primaryValue, 10, TextField.ANY);
			secondaryField = new TextField(
					GameStorage.textTable.getString(37) + ":", 
					secondaryValue, 10, TextField.ANY);
		    
			super.append(prompt);
		    super.append(primaryField);
		    super.append(secondaryField);
		    super.append(GameStorage.textTable.getString(35));
		    
		    okCommand = new Command(GameStorage.textTable.getString(34), Command.OK, 1);
		    cancelCommand = new Command(GameStorage.textTable.getString(5), Command.BACK, 2);
		    
		    this.addCommand(okCommand);
		    this.addCommand(cancelCommand);
		    this.setCommandListener(this);
		    break;
		case 4:
			primaryField = new TextField(
					GameStorage.textTable.getString(39) + ":", 
					primaryValue, 30, TextField.ANY);
			secondaryField = new TextField(
					GameStorage.textTable.getString(37) + ":", 
					secondaryValue, 30, TextField.ANY);
		    
			super.append(prompt);
		    super.append(primaryField);
		    super.append(secondaryField);
		    super.append(GameStorage.textTable.getString(35));
		    
		    okCommand = new Command(GameStorage.textTable.getString(38), Command.OK, 1);
		    cancelCommand = new Command(GameStorage.textTable.getString(5), Command.BACK, 2);
		    
		    this.addCommand(okCommand);
		    this.addCommand(cancelCommand);
		    this.setCommandListener(this);
			break;
		}
		
		// The display is switched only if the form is not already current.
		if(Display.getDisplay(midlet).getCurrent() != this)
			Display.getDisplay(midlet).setCurrent(this);
		
		active = 1;
	}
	
	public final void commandAction(Command c, Displayable d)
	{
		if(c == okCommand)
		{
			switch(mode)
			{
			case 1:
			case 4:
				// The typed values are kept only if both are non-blank after trimming, and they
				// are stored untrimmed. Otherwise the values loaded in show() stay, so GameStorage
				// is saved unchanged.
				if(primaryField.getString().trim().length() > 0 && secondaryField.getString().trim().length() > 0)
				{
					primaryValue = primaryField.getString();
					secondaryValue = secondaryField.getString();
				}
				break;
			}
			
			GameStorage.playerName = primaryValue;
			GameStorage.password = secondaryValue;
			GameStorage.save();
		}
		else
		{
			// Cancelling nulls the values but leaves GameStorage as it was.
			primaryValue = null;
			secondaryValue = null;
		}
		
		secondaryField = null;
		primaryField = null;
		this.removeCommand(okCommand);
		this.removeCommand(cancelCommand);
		cancelCommand = null;
		okCommand = null;
		// Removing every item lets the next show() start from an empty form; without it, each call
		// would append another set of items.
		this.deleteAll();
		
		if(Display.getDisplay(midlet).getCurrent() != canvas)
			Display.getDisplay(midlet).setCurrent(canvas);
		
		active = 0;
		GameStorage.formShowing = false;
	}
}
