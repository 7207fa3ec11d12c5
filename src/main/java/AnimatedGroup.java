/*
 * Lays out child widgets one below another inside the group's box and animates them. activate()
 * sets the owner, activates every child, spaces the children evenly over the height and starts
 * state 0. In state 0, draw() slides the children in from the right, halving the offset each
 * frame, and calls lock() on the owner once it reaches zero. State 1 draws the children in place.
 * In state 2, set by deactivate(), draw() pushes the children downward with a doubling step and
 * calls unlock() once the step exceeds the height.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedGroup extends Widget
{

	private int width, height, x, y, step, count;
	private short state;
	private ActionQueue listener;

	public AnimatedGroup(int w, int h, int x, int y, Graphics g)
	{
		width = w;
		height = h;
		this.x = x;
		this.y = y;
		listener = null;
	}

	public final void draw()
	{
		int ix;
		Widget c;
		
		switch(state)
		{
		case 0:
			ix = 0;
			// step starts at 320 and goes 160, 80, 40, 20, 10, 5, 2, 1, 0, so the stack closes up
			// onto x on the ninth frame. Each enabled child n sits n*step to the right of x.
			step >>= 1;
			
			c = super.firstChild;
			while(c != null)
			{
				if(c.isEnabled())
				{
					c.setX(x + (ix++) * step);
					c.draw();
				}
				
				c = c.nextSibling;
			}
			
			if(step == 0)
			{
				state = 1;
				listener.lock();
			}
			
			break;
		case 1:
			c = super.firstChild;
			while(c != null)
			{
				if(c.isEnabled())
				{
					c.draw();
				}
				
				c = c.nextSibling;
			}
			break;
		case 2:
			// ix starts at 1 so the first child also falls. The move adds to the current y, so
			// each child's fall speeds up as step doubles: 1, 2, 4 and so on.
			ix = 1;
			c = super.firstChild;
			while(c != null)
			{
				if(c.isEnabled())
				{
					c.setY((c.getY()) + (ix++) * step);
					c.draw();
				}
				
				c = c.nextSibling;
			}
			step <<= 1;
			
			if(step > height)
			{
				state = 1;
				listener.unlock();
			}
			break;
		}
	}

	public final int getHeight() { return height; }
	public final int getWidth() { return width; }
	public final int getY() { return y; }

	public final void setX(int x) { this.x = x; }
	public final void setY(int y) { this.y = y; }
	
	public final void activate(ActionQueue owner)
	{
		listener = owner;
		
		Widget c = super.firstChild;
		while(c != null)
		{
			c.activate(owner);
			c = c.nextSibling;
		}
		
		// avail starts at y, so the gap is (height - y - sum of child heights) / count. For
		// example, with y 0, height 200 and two children 20 high, the gap is 80, start is 40, and
		// the children land at 40 and 140. Children are activated first because their heights can
		// be measured in their own activate().
		int avail = y;
		c = super.firstChild;
		count = 0;
		while(c != null)
		{
			avail += c.getHeight();
			count++;
			c = c.nextSibling;
		}
		
		avail = (height - avail) / count;
		
		int start = avail / 2;
		c = super.firstChild;
		while(c != null)
		{
			c.setY(y + start);
			c.setX(x);
			start += c.getHeight() + avail;
			c = c.nextSibling;
		}
		
		step = 320;
		state = 0;
	}
	
	public final void deactivate(ActionQueue owner)
	{
		Widget c = super.firstChild;
		while(c != null)
		{
			c.deactivate(owner);
			c = c.nextSibling;
		}
		
		if(state == 0)
		{
			listener.lock();
		}
		
		step = 1;
		state = 2;
	}
	
	public final boolean isEnabled()
	{
		return true;
	}
}
