/*
 * Menu entry that draws one string. The string is a fixed label, or a TextTable entry looked up on
 * every draw when index is not -1. It is drawn in the highlight colour when active, grey when the
 * owning task is not selectable, and white otherwise. Its size is measured with the small
 * proportional font.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextItem extends ActorBase
{

	private TextTable tableRef;
	private String label;
	private int x, y, width, height, index;
	private Graphics g;
	
	public TextItem(TextTable t, int index, Graphics g, Task owner)
	{
		super(owner);
		
		tableRef = t;
		this.index = index;
		this.g = g;
	}
	
	public TextItem(String label, Graphics g, Task owner)
	{
		super(owner);
		
		this.label = label;
		this.g = g;
		index = -1;
	}
	
	public final void draw()
	{
		if(super.active)
			g.setColor(0xF5C501);
		else if(!task.isSelectable())
			g.setColor(0xAAAAAA);
		else
			g.setColor(0xFFFFFF);
		
		if(index != -1)
			g.drawString(tableRef.getString(index), x, y, 0);
		else
			g.drawString(label, x, y, 0);
			
		super.draw();
	}

	public final boolean isEnabled()
	{
		return true;
	}
	
	public final int getHeight() { return height; }
	public final int getWidth() { return width; }
	public final int getY() { return y; }

	public final void setX(int x) { this.x = x; }
	public final void setY(int y) { this.y = y; }
	
	public final void activate(ActionQueue owner)
	{
		// Width and height stay 0 until activate(), so a layout that reads them must activate this
		// item first, as AnimatedGroup does.
		Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
		if(index != -1)
			width = f.stringWidth(tableRef.getString(index));
		else
			width = f.stringWidth(label);
		
		height = f.getHeight();
		
		super.activate(owner);
	}
	
}
