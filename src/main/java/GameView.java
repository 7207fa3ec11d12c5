import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas {
    private GameEngine game;
    private ScreenState mapScreen;
    private ScreenState overlayScreen;
    private TileMap renderer;
    private int pressedKeys, heldKeys;
    private Texture[] textures;
    private Graphics3D graphics3D;
    private Graphics canvasGraphics;
    private ScreenState menuScreen;
    private ScreenState titleScreen;
    private GameMenuScreen sceneManager;
    private ScreenState infoScreen;
    private AppContext appContext;

    public GameView(final CCMIDlet midlet) {
        super(false);
        game = null;
        renderer = null;
        textures = null;
        try {
            textures = new Texture[2];
            textures[0] = new Texture(ResourceLoader.loadBytes("/data/night_city.bmp"), true);
            textures[1] = new Texture(ResourceLoader.loadBytes("/data/night_city_extras.bmp"), true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        GameStorage.load();

        if (GameStorage.stars == 0)
            GameStorage.stars = 1;

        Vehicle.vibrateOnHit = GameStorage.vibrationOn;

        renderer = CourseLoader.buildCourse(textures);
        new TrackScene(renderer, textures);

        GameStorage.textTable = new TextTable();
        GameStorage.textTable.setLanguage(GameStorage.language);

        GameStorage.font = Font.getFont(Font.FACE_MONOSPACE, 1, Font.SIZE_SMALL);
        this.setFullScreenMode(true);
        this.canvasGraphics = this.getGraphics();
        this.graphics3D = new Graphics3D();
        ResourceLoader.setScreenSize(this.getWidth(), this.getHeight());
        this.game = new GameEngine(midlet);
        this.overlayScreen = new OverlayScreen(this.game, this.canvasGraphics, this.getWidth(), this.getHeight());
        this.mapScreen = new CarSelectScreen(this.game, this.graphics3D, this.canvasGraphics, this.getWidth(), this.getHeight(), GameStorage.textTable);
        this.titleScreen = new CarSelectScreen2(this.game, this.graphics3D, this.canvasGraphics, this.getWidth(), this.getHeight());
        this.menuScreen = new RaceScene(this.game, this.graphics3D, this.canvasGraphics, this.getWidth(), this.getHeight(), GameStorage.textTable);
        this.infoScreen = new GameState(this.game, this.graphics3D, this.canvasGraphics, this.getWidth(), this.getHeight(), GameStorage.textTable);
        this.sceneManager = new GameMenuScreen(this.game, this.graphics3D, this.canvasGraphics, this.getWidth(), this.getHeight(), GameStorage.textTable);
        this.appContext = new AppContext(midlet, this);
        this.sceneManager.session = this.appContext;
        this.sceneManager.backScene = this.mapScreen;
        this.sceneManager.nextScene = this.titleScreen;
        this.sceneManager.lobbyScene = this.menuScreen;
        this.sceneManager.bindDisplay(midlet, this);
        ((RaceScene) this.menuScreen).setNextScreens(this.mapScreen, this.sceneManager, this.infoScreen, this.titleScreen);
        ((GameState) this.infoScreen).setScreens(this.titleScreen, this.menuScreen, this.mapScreen);
        ((CarSelectScreen) this.mapScreen).setScreens(this.titleScreen, this.infoScreen, this.menuScreen, this.sceneManager);
        ((CarSelectScreen2) this.titleScreen).setScreens(this.menuScreen, this.infoScreen, this.mapScreen, this.sceneManager, GameStorage.textTable);
        ((OverlayScreen) this.overlayScreen).nextScreen = this.mapScreen;
        this.game.setOverlay(this.overlayScreen);

        try {
            TimeLabel.setLockImage(ResourceLoader.loadImage("/data/button_schloss.png"));
            TrackItem.setLockImage(ResourceLoader.loadImage("/data/button_schloss.png"));
            TrackItem.setFont(Font.getFont(Font.FACE_MONOSPACE, 1, Font.SIZE_SMALL));
        } catch (Exception ex2) {
        }
    }

    public final synchronized void renderFrame() {
        this.game.handleKeys(this.heldKeys);
        if (!GameStorage.formShowing) {
            this.flushGraphics();
        }
    }

    public final void release() {
        GameStorage.save();
        this.game.release();
    }

    public final void keyRepeated(final int n) {
        this.keyPressed(n);
    }

    public final synchronized void pollKeys() {
        this.heldKeys = (this.getKeyStates() | this.pressedKeys);
    }

    public final void keyPressed(final int n) {
        if (n == -7) {
            this.pressedKeys |= 0x2000;
        }
        if (n == -6) {
            this.pressedKeys |= 0x4000;
        }
        if (n == 49) {
            this.pressedKeys |= 0x8000;
        }
        if (n == 51) {
            this.pressedKeys |= 0x10000;
        }
        if (n == 48) {
            this.pressedKeys |= 0x20000;
        }
        if (n == -11) {
            this.pressedKeys |= 0x40000;
        }
        if (n == -8) {
            this.pressedKeys |= 0x80000;
        }
    }

    public final void keyReleased(final int n) {
        if (n == -7) {
            this.pressedKeys &= 0xFFFFDFFF;
        }
        if (n == -6) {
            this.pressedKeys &= 0xFFFFBFFF;
        }
        if (n == 49) {
            this.pressedKeys &= 0xFFFF7FFF;
        }
        if (n == 51) {
            this.pressedKeys &= 0xFFFEFFFF;
        }
        if (n == 48) {
            this.pressedKeys &= 0xFFFDFFFF;
        }
        if (n == -11) {
            this.pressedKeys &= 0xFFFBFFFF;
        }
        if (n == -8) {
            this.pressedKeys &= 0xFFF7FFFF;
        }
    }
}
