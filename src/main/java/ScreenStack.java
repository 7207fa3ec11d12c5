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
			
			if(screens[current].released)
			{
				screens[nextScreen].reset();
				current = nextScreen;
			}
		}
	}
	
	public final void add(ActionQueue s)
	{
		if(screens == null)
		{
			screens = new ActionQueue[1];
			screens[0] = s;
		}
		else
		{
			ActionQueue[] temp = new ActionQueue[screens.length + 1];
			
			for(int i = 0; i < screens.length; i++)
				temp[i] = screens[i];
			
			temp[screens.length] = s;
			screens = temp;
		}
	}
	
	public final void enter()
	{
		if(screens != null && current < screens.length)
			screens[current].stepBack();
	}
	
	public final void tick()
	{
		if(screens != null && current < screens.length)
			screens[current].stepForward();
	}
	
	public final void exit()
	{
		if(screens != null && current < screens.length)
			screens[current].queue();
	}
	
	public final void handleKey(short key)
	{
		if(screens != null && current < screens.length)
			screens[current].queueSlot(key);
	}
	
	public final void setPending(int p)
	{
		if(screens != null && p < screens.length)
			nextScreen = p;
		else
			nextScreen = 0;
	}
	
	public final void setCurrent(int screen) {
		if(screens != null && screen < screens.length){
			current = screen;
			screens[current].reset();
		}
	}
}
