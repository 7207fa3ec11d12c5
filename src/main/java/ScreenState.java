/**
 * Base for screen states that receive key input, update each frame and reset.
 */
public abstract class ScreenState {

	public abstract void onEvent(int keys);

	public abstract void update();

	public abstract void reset();

}
