/*
 * Shows a splash screen with a preloader image and a logo for three seconds, then switches the
 * GameEngine to nextScreen. update loads both images and records the start time. onEvent either
 * draws the splash or moves on. reset drops the images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OverlayScreen extends ScreenState {
	private GameEngine navigator;
	public ScreenState nextScreen;
	private Graphics graphics;
	private Image fishLogo;
	private Image preloadImage;
	private int screenWidth;
	private int screenHeight;
	private long startTime;

	public OverlayScreen(final GameEngine navigator, final Graphics graphics, final int screenWidth,
			final int screenHeight) {
		this.navigator = navigator;
		this.nextScreen = null;
		this.graphics = graphics;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.fishLogo = null;
		this.preloadImage = null;
	}

	public final void update() {
		try {
			this.preloadImage = ResourceLoader.loadImage("/data/FS_preloader.png");
			this.fishLogo = ResourceLoader.loadImage("/data/fish_logo.png");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// If update has not run, startTime is 0, so the time check in onEvent fails at once and
		// the screen is left straight away.
		this.startTime = System.currentTimeMillis();
	}

	public final void reset() {
		this.fishLogo = null;
		this.preloadImage = null;
	}

	public final void onEvent(final int event) {
		// Show the splash for three seconds, then move on
		if (System.currentTimeMillis() - this.startTime < 3000L) {
			this.graphics.setColor(255, 255, 255);
			this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			this.graphics.drawImage(this.preloadImage, (this.screenWidth - this.preloadImage.getWidth()) / 2,
					(this.screenHeight - this.preloadImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			// The logo sits 1 pixel from the left edge and 2 pixels above the bottom.
			this.graphics.drawImage(this.fishLogo, 1, this.screenHeight - this.fishLogo.getHeight() - 2, 0);
			return;
		}
		this.navigator.setScreen(this.nextScreen);
	}
}
