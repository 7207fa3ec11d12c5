/**
 * Holds a growable list of ActionQueue screens and passes ticks and input to the one at index
 * current. When that screen's released flag is set after a tick, update() resets the screen chosen
 * by setPending() and makes it current. activate() only resets screen 0 and does not change
 * current.
 */
public final class ScreenStack
{

	private ActionQueue[] screens = null;
	public int current = 0;
	private int nextScreen = 0;
	
	public final void activate()
	{
		if(screens != null)
		{
			screens[0].reset();
		}
	}
	
	public final void update()
	{
		if(screens != null && current < screens.length)
		{
			screens[current].tick();
			
			// nextScreen starts at 0, so if setPending() was never called a released screen hands
			// over to screen 0.
			if(screens[current].released)
			{
				screens[nextScreen].reset();
				current = nextScreen;
			}
		}
	}
	
	public final void add(ActionQueue screen)
	{
		if(screens == null)
		{
			screens = new ActionQueue[1];
			screens[0] = screen;
		}
		else
		{
			// Each add copies the whole array into one slot longer, keeping insertion order as the
			// index order.
			ActionQueue[] grown = new ActionQueue[screens.length + 1];
			
			for(int i = 0; i < screens.length; i++)
				grown[i] = screens[i];
			
			grown[screens.length] = screen;
			screens = grown;
		}
	}
	
	public final void stepBack()
	{
		if(screens != null && current < screens.length)
			screens[current].stepBack();
	}
	
	public final void stepForward()
	{
		if(screens != null && current < screens.length)
			screens[current].stepForward();
	}
	
	public final void confirm()
	{
		if(screens != null && current < screens.length)
			screens[current].queue();
	}
	
	public final void handleKey(short slot)
	{
		if(screens != null && current < screens.length)
			screens[current].queueSlot(slot);
	}
	
	public final void setPending(int screen)
	{
		// An index at or past the end falls back to screen 0.
		if(screens != null && screen < screens.length)
			nextScreen = screen;
		else
			nextScreen = 0;
	}
	
	/**
	 * Unlike setPending(), an out-of-range index here is ignored rather than replaced by 0.
	 */
	public final void setCurrent(int screen) {
		if(screens != null && screen < screens.length){
			current = screen;
			screens[current].reset();
		}
	}
}
