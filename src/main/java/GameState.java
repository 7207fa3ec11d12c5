import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The story screen: the briefing before a career level and the debriefing after a won one,
 * shown as RacerSlots one after the other; F2 moves on to the next slot.
 */
public final class GameState extends ScreenState {

    /** The player's car (0 Challenger, 1 Charger, 2 Corvette, 3 Drive Van), set on the car screen. */
    public static int selectedCar = 0;

    /** The player's car textures: [0] the ki_cars texture, [1] the paint chosen on the car screen. */
    public static Texture[] selectedCarTexture = new Texture[2];

    /**
     * The story, one row per slot: level, 1 briefing / 0 debriefing, text id,
     * portrait (0 Helge, 1 Joe, 2 Kumpel, 3 Tankwart, 4 none). The slots of a part follow each other.
     */
    private static final int[][] STORY = {
        { 1, 1, 121, 2 }, { 1, 1, 122, 2 }, { 1, 0, 123, 2 },
        { 2, 1, 124, 1 }, { 2, 0, 125, 1 },
        { 3, 1, 126, 3 }, { 3, 1, 127, 3 }, { 3, 0, 128, 3 },
        { 4, 1, 129, 1 }, { 4, 0, 130, 1 },
        { 5, 1, 131, 2 }, { 5, 1, 132, 3 }, { 5, 0, 133, 2 },
        { 6, 1, 134, 0 }, { 6, 1, 135, 3 }, { 6, 0, 136, 0 },
        { 7, 1, 137, 2 }, { 7, 0, 138, 2 },
        { 8, 1, 139, 0 }, { 8, 1, 140, 1 }, { 8, 0, 141, 2 },
    };

    /** Camera set-up of each slot: {0 orbit, eye x, y, z, pitch, yaw}, {1 fixed, x, y, z}, {2} or {3} chase. */
    private static final int[][] CAMERAS = {
        { 0, 30768, 1000, 8192, 300, 1024 }, { 3 }, { 0, 28672, 1000, 26672, 300, 0 },
        { 1, 20992, 300, 29184 }, { 0, 36864, 1000, 10288, 300, 0 },
        { 0, 38864, 1000, 12288, 300, 3072 }, { 2 }, { 0, 57344, 1000, 38960, 300, 0 },
        { 2 }, { 0, 45056, 1000, 18480, 300, 0 },
        { 0, 59344, 1000, 40960, 300, 3072 }, { 1, 58880, 300, 53760 }, { 0, 57344, 1000, 38960, 300, 0 },
        { 3 }, { 0, 34768, 1000, 8192, 300, 3072 }, { 0, 36864, 1000, 10288, 300, 0 },
        { 2 }, { 0, 45056, 1000, 18480, 300, 0 },
        { 1, 12800, 300, 16896 }, { 3 }, { 0, 57344, 1000, 38960, 300, 0 },
    };

    /** Cars of each slot (0 Challenger, 1 Charger, 2 Corvette, 3 Van, 4 Granada, 5 Police, 6 the player's); the camera follows the first. */
    private static final int[][] CARS = {
        { 6 }, { 6 }, { 6 },
        { 1, 6 }, { 6 },
        { 6 }, { 6, 5 }, { 6 },
        { 1, 6 }, { 6 },
        { 6 }, { 5 }, { 6 },
        { 2, 1, 6 }, { 6 }, { 6 },
        { 6 }, { 6 },
        { 2, 1, 6 }, { 1, 2, 6 }, { 6 },
    };

    /** The x, y, z waypoints of each car, from the level's start and route (StageLoader) or its finish. */
    private static final int[][][] PATHS = {
        { { 32768, 0, 8192, 36864, 0, 8192, 36864, 0, 4096, 20480, 0, 4096 } },
        { { 32768, 0, 8192, 36864, 0, 8192, 36864, 0, 4096, 20480, 0, 4096 } },
        { { 24576, 0, 28672, 28672, 0, 28672 } },
        { { 28722, 0, 28372, 4096, 0, 28372 }, { 28672, 0, 28672, 4096, 0, 28672 } },
        { { 36864, 0, 20480, 36864, 0, 12288 } },
        { { 36864, 0, 12288, 20480, 0, 12288, 20480, 0, 4096 } },
        { { 36864, 0, 12288, 20480, 0, 12288, 20480, 0, 4096 }, { 40960, 0, 8192, 40960, 0, 12288, 36864, 0, 12288, 20480, 0, 12288 } },
        { { 53848, 0, 41560, 55296, 0, 40960, 57344, 0, 40960 } },
        { { 57394, 0, 40660, 55296, 0, 40660, 53848, 0, 41560, 53248, 0, 43008, 53248, 0, 47104 }, { 57344, 0, 40960, 55296, 0, 40960, 53848, 0, 41560, 53248, 0, 43008, 53248, 0, 47104 } },
        { { 40960, 0, 20480, 45056, 0, 20480 } },
        { { 57344, 0, 40960, 55296, 0, 40960, 53848, 0, 41560, 53248, 0, 43008, 53248, 0, 47104 } },
        { { 57344, 0, 57344, 57344, 0, 51200, 56744, 0, 49752, 55296, 0, 49152, 53848, 0, 48552, 53248, 0, 47104 } },
        { { 53848, 0, 41560, 55296, 0, 40960, 57344, 0, 40960 } },
        { { 32818, 0, 8492, 28672, 0, 8492, 28672, 0, 12288, 20480, 0, 12288 }, { 32818, 0, 7892, 28672, 0, 7892, 28672, 0, 12288, 20480, 0, 12288 }, { 32768, 0, 8192, 28672, 0, 8192, 28672, 0, 12288 } },
        { { 32768, 0, 8192, 28672, 0, 8192, 28672, 0, 12288, 20480, 0, 12288 } },
        { { 36864, 0, 20480, 36864, 0, 12288 } },
        { { 36864, 0, 12288, 20480, 0, 12288, 20480, 0, 4096 } },
        { { 40960, 0, 20480, 45056, 0, 20480 } },
        { { 12588, 0, 24626, 12588, 0, 18432, 12888, 0, 16984, 14336, 0, 16384 }, { 11988, 0, 24626, 11988, 0, 18432, 12888, 0, 16984, 14336, 0, 16384 }, { 12288, 0, 24576, 12288, 0, 18432, 12888, 0, 16984 } },
        { { 11988, 0, 24626, 11988, 0, 18432, 12888, 0, 16984, 14336, 0, 16384 }, { 12588, 0, 24626, 12588, 0, 18432, 12888, 0, 16984, 14336, 0, 16384 }, { 12288, 0, 24576, 12288, 0, 18432, 12888, 0, 16984 } },
        { { 53848, 0, 41560, 55296, 0, 40960, 57344, 0, 40960 } },
    };

    private GameEngine engine;
    private Graphics3D graphics3D;
    private Graphics graphics;
    private int width;
    private int height;
    private TextTable textTable;
    private ScreenState raceScreen;
    private ScreenState menuScreen;
    /**
     * With briefing, picks the STORY rows to show.
     */
    private int level;
    private boolean briefing;
    private RacerSlot slot;
    private Texture[] textures;
    private Effect3D effect;
    private Image playIcon;
    /**
     * The keys of the last frame; F2 counts only when it goes from up to down.
     */
    private int lastKeys;
    private long currentTime;
    private long previousTime;
    private long elapsedTime;
    /**
     * Grows by each frame's elapsed time; the static accessors below read and set it.
     */
    private long pendingTime;

    public GameState(GameEngine engine, Graphics3D graphics3D, Graphics graphics, int width, int height, TextTable textTable) {
        this.engine = engine;
        this.graphics3D = graphics3D;
        this.graphics = graphics;
        this.width = width;
        this.height = height;
        this.textTable = textTable;
        this.slot = null;
    }

    /** carScreen is the car choice that leads here; the story goes on to the race or back to the menu. */
    public final void setScreens(ScreenState carScreen, ScreenState raceScreen, ScreenState menuScreen) {
        this.raceScreen = raceScreen;
        this.menuScreen = menuScreen;
    }

    /** Chooses the briefing (true) of a level before its race, or its debriefing (false) after a win. */
    public final void select(int level, boolean briefing) {
        this.level = level;
        this.briefing = briefing;
    }

    public final void update() {
        try {
            // The paint at hue step 13 and full brightness (100).
            ColorCycle colorCycle = new ColorCycle("/data/all_cars.bmp");
            colorCycle.seek(13, 100);
            this.textures = new Texture[2];
            this.textures[0] = new Texture(ResourceLoader.loadBytes("/data/ki_cars.bmp"), true);
            this.textures[1] = colorCycle.toTexture();
            // Only the ki_cars texture is shared; slot [1] is left to the car screen.
            GameState.selectedCarTexture[0] = this.textures[0];
            this.playIcon = ResourceLoader.loadImage("/data/soft_play.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.effect = new Effect3D(null, 0, true, null);
        // Both times start at now, so the first frame's elapsed time is close to 0.
        this.currentTime = this.previousTime = System.currentTimeMillis();
        this.elapsedTime = 0L;
        this.pendingTime = 0L;
        // F2 that took the car may still be held: it must be let go first
        this.lastKeys = -1;
        this.showSlot(0);
    }

    public final void reset() {
        if (this.slot != null) {
            // The slot goes before the textures it was built with.
            this.slot.dispose();
        }
        this.slot = null;
        if (this.textures != null) {
            for (int i = 0; i < this.textures.length; i++) {
                if (this.textures[i] != null) {
                    this.textures[i].dispose();
                }
            }
        }
        this.textures = null;
        this.effect = null;
        this.playIcon = null;
        System.gc();
    }

    /** Shows the first slot of the chosen part from STORY row from on, or none when there is no more. */
    private void showSlot(int from) {
        if (this.slot != null) {
            this.slot.dispose();
        }
        this.slot = null;
        for (int i = from; i < STORY.length; i++) {
            // The slots of a part are contiguous, so searching on from the next row finds the
            // part's next slot or none. For example, the level 1 debriefing is row 2; searching
            // from row 3 finds none, and the story ends.
            if (STORY[i][0] == this.level && (STORY[i][1] == 1) == this.briefing) {
                this.slot = new RacerSlot(this, STORY[i][2], i, CAMERAS[i], CARS[i], PATHS[i], this.textures, STORY[i][3]);
                return;
            }
        }
    }

    public final void onEvent(int keys) {
        if (this.slot == null) {
            // The story is over, or the level has none: on to the race, or back to the menu
            this.engine.setScreen(this.briefing ? this.raceScreen : this.menuScreen);
            return;
        }
        this.previousTime = this.currentTime;
        this.currentTime = System.currentTimeMillis();
        this.elapsedTime = this.currentTime - this.previousTime;
        this.graphics.setColor(0, 0, 0);
        this.graphics.fillRect(0, 0, this.width, this.height);
        // The 3D scene is drawn between bind and release; the HUD, portrait and icon come after,
        // so they lie on top of it.
        this.graphics3D.bind(this.graphics);
        this.slot.render(this.graphics3D, this.effect);
        this.graphics3D.flush();
        this.graphics3D.release(this.graphics);
        this.pendingTime += this.elapsedTime;
        this.slot.hud.draw();
        if (this.slot.portrait != null) {
            this.graphics.drawImage(this.slot.portrait, 10, this.height - 22, Graphics.LEFT | Graphics.BOTTOM);
        }
        this.graphics.drawImage(this.playIcon, this.width - 20, this.height - 18, 0);
        // Bit 0x2000 is F2, taken on its press only, so holding it does not skip several slots.
        if ((keys & 0x2000) != 0 && (this.lastKeys & 0x2000) == 0) {
            // slot.slot + 1 is the STORY row to search from.
            this.showSlot(this.slot.slot + 1);
        }
        this.lastKeys = keys;
    }

    /**
     * Static accessors to the screen's drawing context and frame timing.
     */
    public static final Graphics getGraphics(GameState state) {
        return state.graphics;
    }

    public static final TextTable getTextTable(GameState state) {
        return state.textTable;
    }

    public static final int getScreenWidth(GameState state) {
        return state.width;
    }

    public static final int getScreenHeight(GameState state) {
        return state.height;
    }

    public static final long getPendingTime(GameState state) {
        return state.pendingTime;
    }

    public static final void setPendingTime(GameState state, long time) {
        state.pendingTime = time;
    }

    public static final long getElapsedTime(GameState state) {
        return state.elapsedTime;
    }
}
