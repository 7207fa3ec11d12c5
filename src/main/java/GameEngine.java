/**
 * Runs one screen at a time: the screen being left frees its data (reset),
 * the new one loads (update), and each frame hands the keys to it (onEvent).
 */
public final class GameEngine {
	public CCMIDlet midlet;
	private ScreenState current;
	/** When the last frame began. */
	private long frameStart;

	public GameEngine(final CCMIDlet midlet) {
		this.midlet = midlet;
		this.current = null;
	}

	/** Starts with the given screen (the splash). */
	public final void setOverlay(final ScreenState screen) {
		// Must come first: setScreen() resets the current screen, which is null until this call.
		this.current = screen;
		this.current.update();
	}

	/** Frees the screen being left and loads the new one. */
	public final void setScreen(final ScreenState screen) {
		this.current.reset();
		this.current = screen;
		this.current.update();
	}

	/**
	 * Runs one frame of the current screen with the keys held, at most one
	 * every 50 ms: the screens step their scenes by 50 ms a frame.
	 */
	public final void handleKeys(final int keys) {
		// For example, a frame begun at 1000 and keys at 1020 wait 30 ms. An interrupt only cuts
		// the wait short.
		final long wait = this.frameStart + 50L - System.currentTimeMillis();
		if (wait > 0L) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException ie) {
			}
		}
		// Taken after the wait, so the next frame is timed from here.
		this.frameStart = System.currentTimeMillis();
		this.current.onEvent(keys);
	}

	/** Frees the current screen when the game ends. */
	public final void release() {
		this.current.reset();
	}

	/** Leaves the last screen: quits the game. */
	public final void quit() {
		this.midlet.quit();
	}
}
