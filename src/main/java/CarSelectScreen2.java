/*
 * Runs the car selection screen: the player picks one of four cars and sets its paint hue and
 * brightness, and the choice is shown on a slowly orbiting 3D preview drawn over the track scene.
 * setScreens must supply the linked screens and the text table before update, because update reads
 * the race screen's cup level and looks up its label in that table. update loads every image,
 * texture, model and the camera. onEvent then runs once per frame: it advances the timers and
 * camera, draws, and turns key bits into commands. reset disposes the figures and textures that
 * update created.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CarSelectScreen2 extends ScreenState {
	private GameEngine engine;
	private Graphics3D renderer;
	private Graphics graphics;
	private int width;
	private int height;
	private long currentTime;
	private long lastTime;
	private long frameDelta;
	private ScreenState raceScreen;
	private ScreenState menuScreen;
	private ScreenState storyScreen;
	private ScreenState onlineScreen;
	/**
	 * When true, back opens the online screen with menuState 4 and confirm goes to the race
	 * screen; otherwise they go to the menu and story screens.
	 */
	public boolean hasPendingSelection;
	private Image spectrumImage;
	private Image brightnessImage;
	private Image menuIcon = null;
	private Image playIcon = null;
	private Image carIcon = null;
	private Image schlossImage = null;
	private String label = " ";
	private TextTable strings;
	private int spectrumX;
	private int spectrumY;
	private int brightnessX;
	private int brightnessY;
	/**
	 * Pixel offset of the hue marker along the spectrum bar, kept in (0, 80] by updateHue.
	 */
	private float hue;
	/**
	 * Pixel offset of the brightness marker down its bar, from 0 to 80.
	 */
	private float brightness;
	private Effect3D effect;
	private Camera camera;
	private SceneNode[] carModels;
	private Figure[] figures;
	private Texture[] textures;
	private ColorCycle paint;
	private int selectedIndex = 0;
	/**
	 * Milliseconds added up since the last accepted command; at 200 it re-enables input.
	 */
	private int frameTimer = 0;
	private boolean canInput = true;

	public CarSelectScreen2(GameEngine engine, Graphics3D renderer, Graphics graphics, int width, int height) {
		this.engine = engine;
		this.renderer = renderer;
		this.graphics = graphics;
		this.width = width;
		this.height = height;
		this.frameDelta = 0L;
		this.lastTime = 0L;
		this.currentTime = 0L;
		this.effect = null;
		this.hasPendingSelection = false;
	}

	/**
	 * The arrays are checked for null, so this also runs if update never completed; each figure
	 * and texture is disposed before its slot is cleared.
	 */
	public final void reset() {
		this.spectrumImage = null;
		this.brightnessImage = null;
		this.menuIcon = null;
		this.playIcon = null;
		this.carIcon = null;
		this.schlossImage = null;
		this.effect = null;
		this.camera = null;
		this.carModels = null;
		if (this.figures != null) {
			for (int i = 0; i < this.figures.length; i++) {
				this.figures[i].dispose();
				this.figures[i] = null;
			}
		}
		this.figures = null;
		this.paint = null;
		if (this.textures != null) {
			for (int i = 0; i < this.textures.length; i++) {
				this.textures[i].dispose();
				this.textures[i] = null;
			}
		}
		this.textures = null;
		System.gc();
	}

	public final void setScreens(ScreenState raceScreen, ScreenState storyScreen, ScreenState menuScreen, ScreenState onlineScreen, TextTable strings) {
		this.raceScreen = raceScreen;
		this.storyScreen = storyScreen;
		this.menuScreen = menuScreen;
		this.onlineScreen = onlineScreen;
		this.strings = strings;
	}

	public final void update() {
		// An exception stops loading at that step and is ignored, so the fields after it stay as
		// they were.
		try {
			this.currentTime = this.lastTime = System.currentTimeMillis();
			// No key in the first 200 ms: the one that opened the screen may still be held
			this.canInput = false;
			this.frameTimer = 0;
			this.effect = new Effect3D(null, 0, true, null);
			// Cup levels 9 to 12 reuse strings 7, 9, 11 and 13; any level outside 0 to 12 keeps
			// the previous label.
			switch (((RaceScene) this.raceScreen).cupLevel) {
				case 0:
					this.label = this.strings.getString(14);
					break;
				case 1:
					this.label = this.strings.getString(6);
					break;
				case 2:
					this.label = this.strings.getString(7);
					break;
				case 3:
					this.label = this.strings.getString(8);
					break;
				case 4:
					this.label = this.strings.getString(9);
					break;
				case 5:
					this.label = this.strings.getString(10);
					break;
				case 6:
					this.label = this.strings.getString(11);
					break;
				case 7:
					this.label = this.strings.getString(12);
					break;
				case 8:
					this.label = this.strings.getString(13);
					break;
				case 9:
					this.label = this.strings.getString(7);
					break;
				case 10:
					this.label = this.strings.getString(9);
					break;
				case 11:
					this.label = this.strings.getString(11);
					break;
				case 12:
					this.label = this.strings.getString(13);
					break;
			}

			this.spectrumImage = ResourceLoader.loadImage("/data/spectrum.png");
			this.brightnessImage = ResourceLoader.loadImage("/data/brightness.png");
			this.menuIcon = ResourceLoader.loadImage("/data/soft_menu.png");
			this.playIcon = ResourceLoader.loadImage("/data/soft_play.png");
			this.carIcon = ResourceLoader.loadImage("/data/soft_car.png");
			this.schlossImage = ResourceLoader.loadImage("/data/schloss.png");
			this.brightnessX = 7;
			this.brightnessY = this.height / 2 - 47;
			this.spectrumX = this.width / 2 - 47;
			this.spectrumY = this.height / 7;
			this.paint = new ColorCycle("/data/all_cars.bmp");
			// The saved paint is restored before the markers are computed, so they start at the
			// stored hue and brightness.
			this.paint.seek(GameStorage.carColor, GameStorage.carBrightness);
			this.selectedIndex = GameStorage.selectedCar;
			this.updateBrightness(true, true);
			this.updateHue(true);
			this.textures = new Texture[2];
			this.textures[0] = new Texture(ResourceLoader.loadBytes("/data/ki_cars.bmp"), true);
			// Slot 1 holds the paint texture, which handleCommand rebuilds after every command.
			this.textures[1] = this.paint.toTexture();
			this.figures = new Figure[4];
			this.figures[0] = new Figure(ResourceLoader.loadBytes("/data/CHALLENGER.mbac"));
			this.figures[1] = new Figure(ResourceLoader.loadBytes("/data/CHARGER.mbac"));
			this.figures[2] = new Figure(ResourceLoader.loadBytes("/data/CORVETTE.mbac"));
			this.figures[3] = new Figure(ResourceLoader.loadBytes("/data/DRIVE_VAN.mbac"));
			this.carModels = new SceneNode[4];

			for (int i = 0; i < this.carModels.length; i++) {
				// All four models share one texture array and one position, so only the model
				// being drawn changes when the selection changes.
				this.carModels[i] = new FigureNode(this.figures[i], 1000);
				((FigureNode) this.carModels[i]).setTextures(this.textures);
				this.carModels[i].setTranslation(57344, 0, 40960);
			}

			this.camera = new Camera2(this.width, this.height);
			((Camera2) this.camera).target = this.carModels[0];
			((Camera2) this.camera).setPosition(57344, 200, 41960);
			((Camera2) this.camera).setOffset(new Vector3D(89, 140, 208));
			this.camera.setFov(512);
		} catch (Exception e) {
		}

		System.gc();
	}

	// Maps the current hue onto the 80 pixel spectrum bar, wrapping around at both ends
	private void updateHue(boolean forward) {
		// Example: cyclePosition 30 gives 40; cyclePosition 0 gives 120, which wraps to 40;
		// cyclePosition 15 gives 80, which wraps to 0 and then back to 80.
		this.hue = (float) (30 - this.paint.cyclePosition) * (80.0F / 30.0F) + 40.0F;
		if ((int) this.hue >= 80) {
			this.hue -= 80.0F;
		}

		if ((int) this.hue <= 0) {
			this.hue += 80.0F;
		}
	}

	private void updateBrightness(boolean inRange, boolean atUpperLimit) {
		// Fade 100 maps to 0 and fade 60 or lower to 80; fade 80 gives 40.
		this.brightness = Math.max(0.0F, Math.min(80.0F, 2.0F * (100.0F - this.paint.fade)));
		if (!inRange) {
			// When brighten or darken reports it is out of range, the marker is pinned to the top
			// (0) or the bottom (80).
			this.brightness = atUpperLimit ? 0.0F : 80.0F;
		}
	}

	private void handleCommand(int cmd) {
		this.canInput = false;
		this.frameTimer = 0;
		switch (cmd) {
			case 1:
				this.paint.advanceForward();
				this.updateHue(false);
				break;
			case 2:
				this.paint.advanceBackward();
				this.updateHue(true);
				break;
			case 3:
				this.updateBrightness(this.paint.brighten(), true);
				break;
			case 4:
				this.updateBrightness(this.paint.darken(), false);
				break;
			case 5:
				// The post-increment compares the old value: from 3 the index becomes 4, the test
				// passes and it wraps to 0; from 1 it simply becomes 2.
				if (this.selectedIndex++ >= this.carModels.length - 1) {
					this.selectedIndex = 0;
				}
				break;
			case 6:
				// From 0 the index drops to -1, the test passes and it wraps to the last car, 3.
				if (this.selectedIndex-- <= 0) {
					this.selectedIndex = this.carModels.length - 1;
				}
		}

		// This runs after the index changes, so the newly selected model gets the current paint.
		this.textures[1] = this.paint.toTexture();
		((FigureNode) this.carModels[this.selectedIndex]).setTextures(this.textures);
	}

	public final void onEvent(int event) {
		this.lastTime = this.currentTime;
		this.currentTime = System.currentTimeMillis();
		this.frameDelta = this.currentTime - this.lastTime;
		this.frameTimer += (int) this.frameDelta;
		// Input is accepted again once 200 ms have passed since the last command
		if (this.frameTimer >= 200) {
			this.canInput = true;
			this.frameTimer = 0;
		}

		// Let the camera slowly circle and bob around the car
		((Camera2) this.camera).setPosition(-(Util3D.sin((int) this.currentTime >> 2) / 6) + 57433,
				(Util3D.sin((int) this.currentTime / 11) >> 5) + 160,
				-(Util3D.cos((int) this.currentTime >> 2) / 6) + 41168);
		// Drawing happens before input is handled, so a command's effect appears on the next
		// frame.
		this.render();
		// handleCommand clears canInput, so at most one command runs per frame, in the order hue
		// forward, hue back, brighten, darken, then car change.
		if ((event & 4) != 0 && this.canInput) {
			this.handleCommand(1);
		}

		if ((event & 32) != 0 && this.canInput) {
			this.handleCommand(2);
		}

		if ((event & 2) != 0 && this.canInput) {
			this.handleCommand(3);
		}

		if ((event & 64) != 0 && this.canInput) {
			this.handleCommand(4);
		}

		// Bit 16384 means back, 8192 means confirm and 256 means next car; confirm is ignored
		// while the selected car is locked.
		if ((event & 16384) != 0 && this.canInput) {
			if (this.hasPendingSelection) {
				((GameMenuScreen) this.onlineScreen).menuState = 4;
				this.engine.setScreen(this.onlineScreen);
			} else {
				this.engine.setScreen(this.menuScreen);
			}
		} else if ((event & 8192) != 0 && this.canInput && this.isCarUnlocked() && this.raceScreen != null) {
			((RaceScene) this.raceScreen).setPlayerTexture((short) this.selectedIndex, this.paint.toTexture());
			// The choice is stored for the current session in GameState and also saved to
			// persistent storage.
			GameState.selectedCar = this.selectedIndex;
			GameState.selectedCarTexture[1] = this.paint.toTexture();
			GameStorage.carColor = this.paint.cyclePosition;
			GameStorage.carBrightness = this.paint.getScaleInt();
			GameStorage.selectedCar = this.selectedIndex;
			GameStorage.save();
			if (this.hasPendingSelection) {
				this.engine.setScreen(this.raceScreen);
			} else {
				this.engine.setScreen(this.storyScreen);
			}
		} else if ((event & 256) != 0 && this.canInput) {
			this.handleCommand(5);
		}

	}

	/**
	 * Cars unlock two at a time: in cup level 0, three stars give (3+1)/2 = 2, so cars 0 and 1 are
	 * open; at cup level 5 cars 0 to 2 are open.
	 */
	private boolean isCarUnlocked() {
		if (((RaceScene) this.raceScreen).cupLevel == 0) {
			if (this.selectedIndex < (GameStorage.stars + 1) / 2) {
				return true;
			}

			return false;
		}

		if (this.selectedIndex < (((RaceScene) this.raceScreen).cupLevel + 1) / 2) {
			return true;
		}

		return false;
	}

	private void render() {
		// The 3D scene is drawn first, then the bars, label and soft-key icons on top; the play
		// icon and the lock image are mutually exclusive.
		try {
			this.graphics.setColor(0, 0, 0);
			this.graphics.fillRect(0, 0, this.width, this.height);
			this.renderer.bind(this.graphics);
			this.camera.update(this.frameDelta);
			TrackScene.render(this.camera, this.renderer, this.effect);
			this.renderer.flush();
			this.carModels[this.selectedIndex].update(this.frameDelta);
			this.carModels[this.selectedIndex].render(this.camera, this.renderer, this.effect);
			this.renderer.flush();
			this.renderer.release(this.graphics);
			this.graphics.setColor(9837593);
			this.graphics.fillRect(0, 0, this.width, 20);
			this.graphics.fillRect(0, this.height - 20, this.width, 20);
			this.graphics.setColor(16106753);
			this.graphics.drawLine(0, 20, this.width, 20);
			this.graphics.drawLine(0, this.height - 20, this.width, this.height - 20);
			this.graphics.drawString(this.label, 10, 4, 0);
			this.graphics.drawImage(this.menuIcon, 10, this.height - 18, 0);
			this.graphics.drawImage(this.carIcon, (this.width >> 1) - 11, this.height - 19, 0);
			if (this.isCarUnlocked()) {
				this.graphics.drawImage(this.playIcon, this.width - 20, this.height - 18, 0);
			}

			if (!this.isCarUnlocked()) {
				this.graphics.drawImage(this.schlossImage, (this.width >> 1) - 13, (this.height >> 1) - 10, 0);
			}
		} catch (Exception e) {
			// The renderer is released here too, so the 2D markers below are still drawn after a
			// failure.
			this.renderer.release(this.graphics);
			e.printStackTrace();
		}

		this.graphics.setColor(255, 226, 15);
		this.graphics.drawImage(this.spectrumImage, this.spectrumX, this.spectrumY, 0);
		// The marker is a 3-pixel box centred on the hue offset, 7 pixels past the left edge of
		// the image.
		this.graphics.drawRect(this.spectrumX + 7 + (int) this.hue - 2, this.spectrumY - 1, 3, 8);
		this.graphics.drawImage(this.brightnessImage, this.brightnessX, this.brightnessY, 0);
		// The brightness marker is placed the same way, but vertically, 7 pixels below the top of
		// its bar.
		this.graphics.drawRect(this.brightnessX - 1, this.brightnessY + 7 + (int) this.brightness - 1, 8, 3);
	}
}
