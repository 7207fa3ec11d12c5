/*
 * Shows the game view and runs one background thread that renders a frame, sleeps 2 ms, then polls
 * keys, over and over. Once the midlet is destroyed the loop keeps running but stops touching the
 * view.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CCMIDlet extends MIDlet implements Runnable {
	private Display display;
	private GameView gameView;
	private Thread thread;
	private boolean started = false;
	private volatile boolean destroyed = false;

	public CCMIDlet() {
		this.display = Display.getDisplay(this);
		this.gameView = new GameView(this);
		this.thread = new Thread(this);
		// Hand the display handle to the vehicles so they can vibrate.
		Vehicle.display = Display.getDisplay(this);
	}

	public void startApp() {
		this.display.setCurrent(this.gameView);

		// startApp can be called again after a pause, so this flag keeps the thread from being
		// started twice, which Thread.start would reject.
		if (!started) {
			this.thread.start();
			this.started = true;
		}
	}

	public void pauseApp() {

	}

	public void destroyApp(boolean unconditional) {
		destroyed = true;
		gameView.release();
		notifyDestroyed();
	}

	public void run() {
		while (true) {
			if (!destroyed) {
				this.gameView.renderFrame();
			}

			try {
				Thread.sleep(2);
			} catch (InterruptedException ie) {
			}

			if (!destroyed) {
				this.gameView.pollKeys();
			}
		}
	}

	public void quit() {
		this.destroyApp(false);
	}
}
