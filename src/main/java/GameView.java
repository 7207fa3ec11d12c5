/*
 * Main canvas of the MIDlet. Its constructor loads textures, saved settings, text and the track,
 * then builds the game engine and six screen objects and wires each screen to the ones it can
 * switch to. Input arrives through the canvas key callbacks, which keep extra buttons as bits in
 * pressedKeys. pollKeys merges those bits with the standard GameCanvas key states into heldKeys,
 * and renderFrame hands heldKeys to the engine and flushes the off-screen buffer. Both of those
 * methods are synchronized on the view, so they never run at the same time.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas {
    private GameEngine game;
    private ScreenState menuScreen;
    private ScreenState overlayScreen;
    private TileMap renderer;
    /**
     * pressedKeys holds only the extra button bits set in keyPressed and cleared in keyReleased.
     * heldKeys is the merged snapshot built by pollKeys.
     */
    private int pressedKeys, heldKeys;
    private Texture[] textures;
    private Graphics3D graphics3D;
    private Graphics canvasGraphics;
    private ScreenState raceScreen;
    private ScreenState carScreen;
    private GameMenuScreen onlineScreen;
    private ScreenState storyScreen;
    private AppContext appContext;

    public GameView(final CCMIDlet midlet) {
        super(false);
        game = null;
        renderer = null;
        textures = null;
        // A failed load is only printed, so textures may hold null entries when it is passed to
        // the course builder below.
        try {
            textures = new Texture[2];
            textures[0] = new Texture(ResourceLoader.loadBytes("/data/night_city.bmp"), true);
            textures[1] = new Texture(ResourceLoader.loadBytes("/data/night_city_extras.bmp"), true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        GameStorage.load();

        // A stored count of exactly zero is raised to one; any other value is kept as loaded.
        if (GameStorage.stars == 0)
            GameStorage.stars = 1;

        Vehicle.vibrateOnHit = GameStorage.vibrationOn;

        renderer = CourseLoader.buildCourse(textures);
        // The TrackScene is constructed, but no reference to it is kept here.
        new TrackScene(renderer, textures);

        GameStorage.textTable = new TextTable();
        GameStorage.textTable.setLanguage(GameStorage.language);

        GameStorage.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Full-screen mode is set before the width and height queries below, so those report the
        // full-screen size that every screen is built with.
        this.setFullScreenMode(true);
        this.canvasGraphics = this.getGraphics();
        this.graphics3D = new Graphics3D();
        ResourceLoader.setScreenSize(this.getWidth(), this.getHeight());
        // The engine is created before the screens because each screen constructor takes it.
        this.game = new GameEngine(midlet);
        this.overlayScreen = new OverlayScreen(this.game, this.canvasGraphics, this.getWidth(), this.getHeight());
        this.menuScreen = new CarSelectScreen(this.game, this.graphics3D, this.canvasGraphics, this.getWidth(), this.getHeight(), GameStorage.textTable);
        this.carScreen = new CarSelectScreen2(this.game, this.graphics3D, this.canvasGraphics, this.getWidth(), this.getHeight());
        this.raceScreen = new RaceScene(this.game, this.graphics3D, this.canvasGraphics, this.getWidth(), this.getHeight(), GameStorage.textTable);
        this.storyScreen = new GameState(this.game, this.graphics3D, this.canvasGraphics, this.getWidth(), this.getHeight(), GameStorage.textTable);
        this.onlineScreen = new GameMenuScreen(this.game, this.graphics3D, this.canvasGraphics, this.getWidth(), this.getHeight(), GameStorage.textTable);
        this.appContext = new AppContext(midlet, this);
        // Wiring starts only after all six screens exist, so each link set here and in the
        // setScreens calls refers to a built object. The casts give the concrete class behind each
        // ScreenState field.
        this.onlineScreen.session = this.appContext;
        this.onlineScreen.backScene = this.menuScreen;
        this.onlineScreen.nextScene = this.carScreen;
        this.onlineScreen.raceScene = this.raceScreen;
        this.onlineScreen.bindDisplay(midlet, this);
        ((RaceScene) this.raceScreen).setNextScreens(this.menuScreen, this.onlineScreen, this.storyScreen, this.carScreen);
        ((GameState) this.storyScreen).setScreens(this.carScreen, this.raceScreen, this.menuScreen);
        ((CarSelectScreen) this.menuScreen).setScreens(this.carScreen, this.storyScreen, this.raceScreen, this.onlineScreen);
        ((CarSelectScreen2) this.carScreen).setScreens(this.raceScreen, this.storyScreen, this.menuScreen, this.onlineScreen, GameStorage.textTable);
        ((OverlayScreen) this.overlayScreen).nextScreen = this.menuScreen;
        // The overlay is handed to the engine after its nextScreen has been pointed at the menu
        // screen.
        this.game.setOverlay(this.overlayScreen);

        // Any exception while loading the lock image or font is swallowed, and the rest of
        // construction has already finished by then.
        try {
            TimeLabel.setLockImage(ResourceLoader.loadImage("/data/button_schloss.png"));
            TrackItem.setLockImage(ResourceLoader.loadImage("/data/button_schloss.png"));
            TrackItem.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        } catch (Exception e) {
        }
    }

    /**
     * Keys are passed to the engine before the flush. While GameStorage.formShowing is set, the
     * buffer is not flushed to the display.
     */
    public final synchronized void renderFrame() {
        this.game.handleKeys(this.heldKeys);
        if (!GameStorage.formShowing) {
            this.flushGraphics();
        }
    }

    /**
     * Settings are saved before the engine is released.
     */
    public final void release() {
        GameStorage.save();
        this.game.release();
    }

    /**
     * A repeat only sets the same bit again, so holding a key has the same effect as a single
     * press.
     */
    public final void keyRepeated(final int keyCode) {
        this.keyPressed(keyCode);
    }

    /**
     * The standard GameCanvas state bits end at 0x1000 (GAME_D), so the extra bits from 0x2000
     * upward do not overlap them. A press that is released before this runs leaves no trace in
     * heldKeys.
     */
    public final synchronized void pollKeys() {
        this.heldKeys = (this.getKeyStates() | this.pressedKeys);
    }

    /**
     * Each recognised code sets one bit: -7 sets 0x2000, -6 sets 0x4000, KEY_NUM1 (49) sets
     * 0x8000, KEY_NUM3 (51) sets 0x10000, KEY_NUM0 (48) sets 0x20000, -11 sets 0x40000 and -8 sets
     * 0x80000. Other codes change nothing.
     */
    public final void keyPressed(final int keyCode) {
        if (keyCode == -7) {
            this.pressedKeys |= 0x2000;
        }
        if (keyCode == -6) {
            this.pressedKeys |= 0x4000;
        }
        if (keyCode == 49) {
            this.pressedKeys |= 0x8000;
        }
        if (keyCode == 51) {
            this.pressedKeys |= 0x10000;
        }
        if (keyCode == 48) {
            this.pressedKeys |= 0x20000;
        }
        if (keyCode == -11) {
            this.pressedKeys |= 0x40000;
        }
        if (keyCode == -8) {
            this.pressedKeys |= 0x80000;
        }
    }

    /**
     * Each mask is the complement of the bit set in keyPressed, e.g. 0xFFFFDFFF is ~0x2000, so
     * only that key's bit is cleared and the others stay as they were.
     */
    public final void keyReleased(final int keyCode) {
        if (keyCode == -7) {
            this.pressedKeys &= 0xFFFFDFFF;
        }
        if (keyCode == -6) {
            this.pressedKeys &= 0xFFFFBFFF;
        }
        if (keyCode == 49) {
            this.pressedKeys &= 0xFFFF7FFF;
        }
        if (keyCode == 51) {
            this.pressedKeys &= 0xFFFEFFFF;
        }
        if (keyCode == 48) {
            this.pressedKeys &= 0xFFFDFFFF;
        }
        if (keyCode == -11) {
            this.pressedKeys &= 0xFFFBFFFF;
        }
        if (keyCode == -8) {
            this.pressedKeys &= 0xFFF7FFFF;
        }
    }
}
