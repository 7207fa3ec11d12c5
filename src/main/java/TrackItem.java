/*
 * Row of a track list with three columns: the name at x, the player name after a column as wide as
 * "9999" plus 2 px, and the total time, whose left edge is placed the width of "9:55.55" before
 * the clip width's distance from x. Rows that are not selectable draw the lock image, when set, in
 * grey. The font and lock image are static and shared by every row. setFont() must be called
 * before draw(), setTimes() or activate(), since they all measure with it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrackItem extends ActorBase
{
	public boolean visible, selectable;
	public String name, runId, playerName, totalTime;
	
	private int x, y, width, height;
	private Graphics g;
	
	private static Image lockImage;
	private static Font font;

	public TrackItem(String name, Graphics g, Task owner)
	{
		super(owner);
		this.name = name;
		this.g = g;
		this.visible = true;
		this.selectable = true;
		this.runId = "";
		playerName = "";
		totalTime = "";
	}
	
	public final void draw()
	{
		if(super.active)
			g.setColor(0xF5C501);
		else if(!selectable && lockImage != null)
		{
			g.drawImage(lockImage, x + 10, y + 2, 0);
			g.setColor(0xAAAAAA);
		}
		else
			g.setColor(0xFFFFFF);
		
		g.drawString(name, x, y, 0);
		g.drawString(playerName, x + font.stringWidth("9999") + 2, y, 0);
		g.drawString(totalTime, x + g.getClipWidth() - font.stringWidth("9:55.55"), y, 0);
		super.draw();
	}

	public final int getHeight() { return height; }
	public final int getWidth() { return width; }
	public final int getY() { return y; }

	public final void setX(int x) { this.x = x; }
	public final void setY(int y) { this.y = y; }
	
	public final void setLabels(String name, String runId)
	{
		this.name = name;
		Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		width = f.stringWidth(this.name);
		height = f.getHeight();
		this.runId = runId;
		visible = true;
	}
	
	public final static void setLockImage(Image img)
	{
		lockImage = img;
	}
	
	public final static void setFont(Font f)
	{
		font = f;
	}
	
	public final void setTimes(String playerName, String totalTime)
	{
		this.playerName = playerName;
		this.totalTime = totalTime;
		
		// make sure the player name fits into the available space
		int w = font.stringWidth(this.playerName);
		// avail is the space from the end of the player column to the start of the time column,
		// measured from the current x, so setX() should come first. The loop removes one character
		// at a time and measures with "..." appended. For example, with avail 50 and a name 70
		// wide: "Nam..." measures 55 and the loop repeats; "Na..." measures 48, the ellipsis is
		// appended and the loop ends.
		int avail = (g.getClipWidth() - font.stringWidth("9:55.55")) - (x + font.stringWidth("9999") + 2);
		
		while(w > avail)
		{
			this.playerName = this.playerName.substring(0, this.playerName.length() - 1);
			w = font.stringWidth(this.playerName + "...");
			
			if(w < avail)
				this.playerName = this.playerName + "...";
		}
	}

	public final boolean isEnabled()
	{
		// A hidden row is reported as disabled, so a parent that checks isEnabled() neither draws
		// it nor counts it.
		return visible;
	}
	
	public final boolean isSelectable()
	{
		return visible && selectable;
	}

	public final void activate(ActionQueue owner)
	{
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Width and height here come from the shared static font, while setLabels() measures with
		// the small proportional font.
		width = font.stringWidth(name);
		height = font.getHeight();
		
		super.activate(owner);
	}
}
