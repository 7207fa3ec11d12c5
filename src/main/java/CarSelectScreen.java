/*
 * Runs a menu screen with a 3D car preview behind it. update() builds every menu page into a
 * ScreenStack, then loads the chosen car model, its physics and four cameras. Each onEvent call
 * draws one frame: the 3D scene, the framing bars and title, then the menu, and then it acts on
 * the key bits it was given. The required order is setScreens before any screen-changing entry is
 * chosen, and update before onEvent draws anything, which the initialized flag enforces. reset
 * discards the built state so update can rebuild it. Unlock counts, settings and the car choice
 * are read from GameStorage statics, and the track comes from TrackScene.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * The fields fall into three groups: engine services and sibling screens that are fixed at
 * construction or by setScreens, the menu built by update, and the 3D scene that renderScene
 * advances every frame.
 */
public final class CarSelectScreen extends ScreenState 
{
    // Engine services
    private GameEngine manager;
    /**
     * Bound to graphics only inside renderScene, between its bind and release calls.
     */
    private Graphics3D graphics3D;
    private Graphics graphics;
    /**
     * Screen size in pixels. Every menu layout coordinate and the top and bottom bars are computed
     * from these two values.
     */
    private int width;
    private int height;
    /**
     * The menu tasks cast these screens to GameMenuScreen, RaceScene, GameState and
     * CarSelectScreen2 when they run, so the objects passed to setScreens must have those types.
     */
    private ScreenState carScreen;
    private ScreenState storyScreen;
    private ScreenState raceScreen;
    private ScreenState onlineScreen;
    private TextTable textTable;
    /**
     * Created once with this object and left alone by reset, so music started here survives a
     * reset and update cycle.
     */
    private MusicPlayer musicPlayer = new MusicPlayer();

    // Timing
    private boolean initialized;
    /**
     * Timestamps in milliseconds from System.currentTimeMillis. elapsedTime is their difference
     * for one frame and is added to cameraTimer.
     */
    private long currentTime;
    private long previousTime;
    private long elapsedTime;

    /**
     * When this is true at the end of update, the menu is moved to page 11, the credits page,
     * after activation.
     */
    private boolean showCredits;

    // Menu stack
    private ScreenStack menu;
    /**
     * Drawn horizontally centred in the top bar on every frame.
     */
    private Image titleImage;

    // 3D state
    private ParticleWorld physics = null;
    /**
     * Moves carInstance over TrackScene.sceneRenderer. It is attached to physics, which advances
     * it in fixed steps.
     */
    private GridWalker carController = null;

    /**
     * Once update has finished, this points at one of the four cameras below. renderScene rotates
     * it every 10 seconds.
     */
    private Camera activeView = null;
    private Camera chaseView = null;
    private Camera followView = null;
    private Camera sideView = null;
    private Camera rearView = null;

    /**
     * Slot 0 is loaded from a file and slot 1 is generated from the colour table; the array is
     * handed to figure.setTexture.
     */
    private Texture[] textures = null;
    private Figure figure = null;
    /**
     * Every camera targets this node, and renderScene reads its translation into targetPosition.
     */
    private FigureNode carInstance = null;

    /**
     * Output objects that are reused on every frame. cameraPosition holds the active camera's
     * position from the previous frame and also drives steering.
     */
    private Vector3D cameraPosition = null;
    private Vector3D targetPosition = null;
    private Effect3D effect = null;

    /**
     * Milliseconds since the last camera switch.
     */
    private long cameraTimer = 0;

    /**
     * Only stores references. Nothing is loaded until update runs, so onEvent draws nothing before
     * then.
     */
    public CarSelectScreen(GameEngine manager, Graphics3D graphics3D, Graphics graphics, int width, int height, TextTable textTable) 
    {
        this.manager = manager;
        this.graphics3D = graphics3D;
        this.graphics = graphics;
        this.width = width;
        this.height = height;
        this.initialized = false;
        this.textTable = textTable;
        this.showCredits = false;
    }

    /**
     * The tasks built in update read these fields only when an entry runs, so this can be called
     * after update as long as it happens before such an entry is chosen.
     */
    public final void setScreens(ScreenState carScreen, ScreenState storyScreen, ScreenState raceScreen, ScreenState onlineScreen) 
    {
        this.carScreen = carScreen;
        this.storyScreen = storyScreen;
        this.raceScreen = raceScreen;
        this.onlineScreen = onlineScreen;
    }

    /**
     * Drops every menu and 3D object and clears initialized, so onEvent does nothing until update
     * runs again. The sibling screens, textTable and musicPlayer are kept.
     */
    public final void reset() 
    {
        elapsedTime = 0L;
        previousTime = 0L;
        currentTime = 0L;

        menu = null;
        titleImage = null;
        physics = null;
        carController = null;

        activeView = null;
        chaseView = null;
        followView = null;
        sideView = null;
        rearView = null;

        textures = null;
        figure = null;
        carInstance = null;
        cameraPosition = null;
        targetPosition = null;
        effect = null;

        cameraTimer = 0L;
        initialized = false;
        showCredits = false;

        // With the model, textures and images no longer referenced, this asks the VM to reclaim
        // them now.
        System.gc();
    }

    /**
     * Builds the menu pages first and the 3D scene second. Any exception stops the build partway
     * through, and initialized is set only after both halves finish.
     */
    public final void update() 
    {
        try 
        {
            // A fresh stack on every call, so pages from a previous update are replaced rather
            // than added to.
            menu = new ScreenStack();

            // One action queue per menu page
            ActionQueue mainPage = new ActionQueue();
            // Each queue is one page. Its page number is its position in the add sequence at the
            // end of update, counting from 0: main, free drive, challenge, settings, about, five
            // text pages, language, credits.
            ActionQueue freeDrivePage = new ActionQueue();
            ActionQueue challengePage = new ActionQueue();
            ActionQueue settingsPage = new ActionQueue();
            ActionQueue aboutPage = new ActionQueue();
            ActionQueue infoPage1 = new ActionQueue();
            ActionQueue infoPage2 = new ActionQueue();
            ActionQueue infoPage3 = new ActionQueue();
            ActionQueue infoPage4 = new ActionQueue();
            ActionQueue infoPage5 = new ActionQueue();
            ActionQueue languagePage = new ActionQueue();
            ActionQueue creditsPage = new ActionQueue();

            // Main menu
            {
                Widget list;
                // Main menu list
                list = new ListPanel(width, height - 70, 0, 45, graphics);
                // The second Notifier argument is a page position: 11 is credits, 4 is about, 3 is
                // settings and 1 is free drive. Entries are added from last to first in text id
                // order.
                list.addChild(new TextItem(textTable, 27, graphics, new Notifier(menu, 11)));
                // The quit entry is always selectable and ends the application through
                // manager.quit.
                list.addChild(new TextItem(textTable, 4, graphics, new Task() {
                    public final void run() {
                        manager.quit();
                    }

                    public final boolean isSelectable() {
                        return true;
                    }
                }));
                list.addChild(new TextItem(textTable, 3, graphics, new Notifier(menu, 4)));
                list.addChild(new TextItem(textTable, 2, graphics, new Notifier(menu, 3)));
                // Sets onlineScreen's menuState back to 0 before switching to that screen.
                list.addChild(new TextItem(textTable, 1, graphics, new Task() {
                    public final void run() {
                        ((GameMenuScreen) onlineScreen).menuState = 0;
                        manager.setScreen(onlineScreen);
                    }

                    public final boolean isSelectable() {
                        return true;
                    }
                }));
                list.addChild(new TextItem(textTable, 0, graphics, new Notifier(menu, 1)));
                mainPage.add(list);
            }

            // Free drive list; entries are unlocked by the number of stars
            {
                Widget list;

                // Back button
                freeDrivePage.add(new ImageLabel(graphics, "/data/soft_back.png", 10, height - 18, (short) 0, new Notifier(menu, 0)));

                // Lists sit 45 pixels down and are 70 pixels shorter than the screen, which leaves
                // room for the 37-pixel top bar and the 20-pixel bottom bar.
                list = new ListPanel(width, height - 70, 0, 45, graphics);

                // Every level entry carries its own index field, and run and isSelectable are
                // written the same way in each entry. An index below 9 sets the race cup level,
                // selects that index on storyScreen, clears the car screen's pending selection and
                // switches to carScreen. An index of 9 or more switches to onlineScreen instead.
                list.addChild(new TextItem(textTable, 14, graphics, new Task() {
                    public short index = 0;

                    public final void run() {
                        // Free drive indices run from 0 to 8, so this branch is not taken in this
                        // list.
                        if (index >= 9) {
                            manager.setScreen(onlineScreen);
                            return;
                        }
                        ((RaceScene) raceScreen).cupLevel = index;
                        ((GameState) storyScreen).select(index, true);
                        ((CarSelectScreen2) carScreen).hasPendingSelection = false;
                        // The three assignments above must happen before the switch, because
                        // carScreen opens with the level and selection already set.
                        manager.setScreen(carScreen);
                    }

                    public final boolean isSelectable() {
                        // An entry unlocks once stars reaches its index. For example, with stars =
                        // 3, indices 0 to 3 are selectable and 4 to 8 are not.
                        if (GameStorage.stars >= index)
                            return true;
                        return false;
                    }
                }));

                // In every TimeLabel the short argument is index minus 1, running from 7 for index
                // 8 down to 0 for index 1. Text ids run from 13 down to 6, so entries appear in
                // descending index after index 0.
                list.addChild(new TimeLabel(textTable, 13, (short) 7, graphics, new Task() {
                    public short index = 8;

                    public final void run() {
                        if (index >= 9) {
                            manager.setScreen(onlineScreen);
                            return;
                        }
                        ((RaceScene) raceScreen).cupLevel = index;
                        ((GameState) storyScreen).select(index, true);
                        ((CarSelectScreen2) carScreen).hasPendingSelection = false;
                        manager.setScreen(carScreen);
                    }

                    public final boolean isSelectable() {
                        if (GameStorage.stars >= index)
                            return true;
                        return false;
                    }
                }));

                list.addChild(new TimeLabel(textTable, 12, (short) 6, graphics, new Task() {
                    public short index = 7;

                    public final void run() {
                        if (index >= 9) {
                            manager.setScreen(onlineScreen);
                            return;
                        }
                        ((RaceScene) raceScreen).cupLevel = index;
                        ((GameState) storyScreen).select(index, true);
                        ((CarSelectScreen2) carScreen).hasPendingSelection = false;
                        manager.setScreen(carScreen);
                    }

                    public final boolean isSelectable() {
                        if (GameStorage.stars >= index)
                            return true;
                        return false;
                    }
                }));

                list.addChild(new TimeLabel(textTable, 11, (short) 5, graphics, new Task() {
                    public short index = 6;

                    public final void run() {
                        if (index >= 9) {
                            manager.setScreen(onlineScreen);
                            return;
                        }
                        ((RaceScene) raceScreen).cupLevel = index;
                        ((GameState) storyScreen).select(index, true);
                        ((CarSelectScreen2) carScreen).hasPendingSelection = false;
                        manager.setScreen(carScreen);
                    }

                    public final boolean isSelectable() {
                        if (GameStorage.stars >= index)
                            return true;
                        return false;
                    }
                }));

                list.addChild(new TimeLabel(textTable, 10, (short) 4, graphics, new Task() {
                    public short index = 5;

                    public final void run() {
                        if (index >= 9) {
                            manager.setScreen(onlineScreen);
                            return;
                        }
                        ((RaceScene) raceScreen).cupLevel = index;
                        ((GameState) storyScreen).select(index, true);
                        ((CarSelectScreen2) carScreen).hasPendingSelection = false;
                        manager.setScreen(carScreen);
                    }

                    public final boolean isSelectable() {
                        if (GameStorage.stars >= index)
                            return true;
                        return false;
                    }
                }));

                list.addChild(new TimeLabel(textTable, 9, (short) 3, graphics, new Task() {
                    public short index = 4;

                    public final void run() {
                        if (index >= 9) {
                            manager.setScreen(onlineScreen);
                            return;
                        }
                        ((RaceScene) raceScreen).cupLevel = index;
                        ((GameState) storyScreen).select(index, true);
                        ((CarSelectScreen2) carScreen).hasPendingSelection = false;
                        manager.setScreen(carScreen);
                    }

                    public final boolean isSelectable() {
                        if (GameStorage.stars >= index)
                            return true;
                        return false;
                    }
                }));

                list.addChild(new TimeLabel(textTable, 8, (short) 2, graphics, new Task() {
                    public short index = 3;

                    public final void run() {
                        if (index >= 9) {
                            manager.setScreen(onlineScreen);
                            return;
                        }
                        ((RaceScene) raceScreen).cupLevel = index;
                        ((GameState) storyScreen).select(index, true);
                        ((CarSelectScreen2) carScreen).hasPendingSelection = false;
                        manager.setScreen(carScreen);
                    }

                    public final boolean isSelectable() {
                        if (GameStorage.stars >= index)
                            return true;
                        return false;
                    }
                }));

                list.addChild(new TimeLabel(textTable, 7, (short) 1, graphics, new Task() {
                    public short index = 2;

                    public final void run() {
                        if (index >= 9) {
                            manager.setScreen(onlineScreen);
                            return;
                        }
                        ((RaceScene) raceScreen).cupLevel = index;
                        ((GameState) storyScreen).select(index, true);
                        ((CarSelectScreen2) carScreen).hasPendingSelection = false;
                        manager.setScreen(carScreen);
                    }

                    public final boolean isSelectable() {
                        if (GameStorage.stars >= index)
                            return true;
                        return false;
                    }
                }));

                // This is the lowest TimeLabel: index 1, short 0, text 6. It is selectable from
                // stars = 1.
                list.addChild(new TimeLabel(textTable, 6, (short) 0, graphics, new Task() {
                    public short index = 1;

                    public final void run() {
                        if (index >= 9) {
                            manager.setScreen(onlineScreen);
                            return;
                        }
                        ((RaceScene) raceScreen).cupLevel = index;
                        ((GameState) storyScreen).select(index, true);
                        ((CarSelectScreen2) carScreen).hasPendingSelection = false;
                        manager.setScreen(carScreen);
                    }

                    public final boolean isSelectable() {
                        if (GameStorage.stars >= index)
                            return true;
                        return false;
                    }
                }));

                // The list is added after the back button, so the button is the first widget in
                // the queue.
                freeDrivePage.add(list);
            }

            // Challenge list; every index here is 9 or above
            {
                Widget list;

                // Back button
                challengePage.add(new ImageLabel(graphics, "/data/soft_back.png", 10, height - 18, (short) 0, new Notifier(menu, 0)));

                // Challenge entries use indices 9 to 12. Their run therefore always switches to
                // onlineScreen, and each needs at least that many stars; with stars = 10, only
                // indices 9 and 10 are selectable.
                list = new ListPanel(width, height - 70, 0, 45, graphics);

                list.addChild(new TextItem(textTable, 13, graphics, new Task() {
                    public short index = 9;

                    public final void run() {
                        if (index >= 9) {
                            manager.setScreen(onlineScreen);
                            return;
                        }
                        ((RaceScene) raceScreen).cupLevel = index;
                        ((GameState) storyScreen).select(index, true);
                        ((CarSelectScreen2) carScreen).hasPendingSelection = false;
                        manager.setScreen(carScreen);
                    }

                    public final boolean isSelectable() {
                        if (GameStorage.stars >= index)
                            return true;
                        return false;
                    }
                }));

                list.addChild(new TextItem(textTable, 11, graphics, new Task() {
                    public short index = 10;

                    public final void run() {
                        if (index >= 9) {
                            manager.setScreen(onlineScreen);
                            return;
                        }
                        ((RaceScene) raceScreen).cupLevel = index;
                        ((GameState) storyScreen).select(index, true);
                        ((CarSelectScreen2) carScreen).hasPendingSelection = false;
                        manager.setScreen(carScreen);
                    }

                    public final boolean isSelectable() {
                        if (GameStorage.stars >= index)
                            return true;
                        return false;
                    }
                }));

                list.addChild(new TextItem(textTable, 9, graphics, new Task() {
                    public short index = 11;

                    public final void run() {
                        if (index >= 9) {
                            manager.setScreen(onlineScreen);
                            return;
                        }
                        ((RaceScene) raceScreen).cupLevel = index;
                        ((GameState) storyScreen).select(index, true);
                        ((CarSelectScreen2) carScreen).hasPendingSelection = false;
                        manager.setScreen(carScreen);
                    }

                    public final boolean isSelectable() {
                        if (GameStorage.stars >= index)
                            return true;
                        return false;
                    }
                }));

                list.addChild(new TextItem(textTable, 7, graphics, new Task() {
                    public short index = 12;

                    public final void run() {
                        if (index >= 9) {
                            manager.setScreen(onlineScreen);
                            return;
                        }
                        ((RaceScene) raceScreen).cupLevel = index;
                        ((GameState) storyScreen).select(index, true);
                        ((CarSelectScreen2) carScreen).hasPendingSelection = false;
                        manager.setScreen(carScreen);
                    }

                    public final boolean isSelectable() {
                        if (GameStorage.stars >= index)
                            return true;
                        return false;
                    }
                }));

                // Page 2 is assembled like the other pages.
                challengePage.add(list);
            }

            // Game settings screen
            {
                Widget list;

                // Back button
                settingsPage.add(new ImageLabel(graphics, "/data/soft_back.png", 10, height - 18, (short) 0, new Notifier(menu, 0)));

                // Settings list
                list = new ListPanel(width, height - 70, 0, 45, graphics);
                // Text 16 opens page 10, the language page.
                list.addChild(new TextItem(textTable, 16, graphics, new Notifier(menu, 10)));

                // Toggles GameStorage.vibrationOn together with Vehicle.vibrateOnHit
                if (GameStorage.vibrationOn) {
                    // The two branches differ only in the order of text ids 19 and 20, which is
                    // chosen from the current vibration setting when the menu is built. The task
                    // body is identical in both.
                    list.addChild(new ToggleButton(textTable, 19, 20, graphics, new Task() {
                        public final void run() {
                            // Each run flips GameStorage.vibrationOn and Vehicle.vibrateOnHit
                            // together, keeping the two flags equal.
                            if (GameStorage.vibrationOn) {
                                GameStorage.vibrationOn = false;
                                Vehicle.vibrateOnHit = false;
                            } else {
                                GameStorage.vibrationOn = true;
                                Vehicle.vibrateOnHit = true;
                            }
                        }

                        public final boolean isSelectable() {
                            return true;
                        }
                    }));
                } else {
                    list.addChild(new ToggleButton(textTable, 20, 19, graphics, new Task() {
                        public final void run() {
                            if (GameStorage.vibrationOn) {
                                GameStorage.vibrationOn = false;
                                Vehicle.vibrateOnHit = false;
                            } else {
                                GameStorage.vibrationOn = true;
                                Vehicle.vibrateOnHit = true;
                            }
                        }

                        public final boolean isSelectable() {
                            return true;
                        }
                    }));
                }

                // Menu music toggle; starts the music on creation if it is enabled but not playing
                if (GameStorage.musicOn) {
                    // Built the same way as the vibration toggle, with text ids 17 and 18 ordered
                    // by musicOn.
                    list.addChild(new ToggleButton(textTable, 17, 18, graphics, new Task() {
                        {
                            // This instance initializer runs when the Task is created during
                            // update, not when the entry is chosen. It starts menu music only if
                            // music is enabled and there is either no player or a player not in
                            // Player.STARTED, so music that is already playing is not restarted.
                            if (GameStorage.musicOn && (musicPlayer.player == null || musicPlayer.player.getState() != Player.STARTED))
                            {
                                musicPlayer.play("/data/music_menu.mid");
                            }
                        }

                        public final void run() {
                            // Turning music off stops all playback before clearing the flag.
                            // Turning it on starts the menu track and then sets the flag.
                            if (GameStorage.musicOn) {
                                musicPlayer.stopAll();
                                GameStorage.musicOn = false;
                            } else {
                                musicPlayer.play("/data/music_menu.mid");
                                GameStorage.musicOn = true;
                            }
                        }

                        public final boolean isSelectable() {
                            return true;
                        }
                    }));
                } else {
                    list.addChild(new ToggleButton(textTable, 18, 17, graphics, new Task() {
                        {
                            // In this branch musicOn was just found false, so this check fails
                            // unless the flag changes in between.
                            if (GameStorage.musicOn && (musicPlayer.player == null || musicPlayer.player.getState() != Player.STARTED))
                            {
                                musicPlayer.play("/data/music_menu.mid");
                            }
                        }

                        public final void run() 
                        {
                            if (GameStorage.musicOn) {
                                musicPlayer.stopAll();
                                GameStorage.musicOn = false;
                            } else {
                                musicPlayer.play("/data/music_menu.mid");
                                GameStorage.musicOn = true;
                            }
                        }

                        public final boolean isSelectable() 
                        {
                            return true;
                        }
                    }));
                }

                // Page 3 holds the settings list. The language page's back button and its
                // selections both refer to this page number.
                settingsPage.add(list);
            }

            // Info menu; each entry opens one of the text pages
            {
                Widget list;

                // Back button
                aboutPage.add(new ImageLabel(graphics, "/data/soft_back.png", 10, height - 18, (short) 0, new Notifier(menu, 0)));

                list = new ListPanel(width, height - 70, 0, 45, graphics);
                // The five entries open pages 5 to 9 in order, with text ids 25, 21, 31, 23 and
                // 29.
                list.addChild(new TextItem(textTable, 25, graphics, new Notifier(menu, 5)));
                list.addChild(new TextItem(textTable, 21, graphics, new Notifier(menu, 6)));
                list.addChild(new TextItem(textTable, 31, graphics, new Notifier(menu, 7)));
                list.addChild(new TextItem(textTable, 23, graphics, new Notifier(menu, 8)));
                list.addChild(new TextItem(textTable, 29, graphics, new Notifier(menu, 9)));

                aboutPage.add(list);
            }

            // Text pages
            {
                ListPanel list;

                // Back button
                infoPage1.add(new ImageLabel(graphics, "/data/soft_back.png", 10, height - 18, (short) 0, new Notifier(menu, 4)));
                // Back returns to page 4, the about list. The scroll image is placed 5 pixels left
                // of centre; with width 176 that is x = 83.
                infoPage1.add(new ImageWidget(graphics, "/data/soft_scroll.png", (width >> 1) - 5, height - 18));

                // Text pages start at y = 40 rather than 45. Each holds a single message box of
                // width - 5 by height - 60 pixels, drawn with the same colour pair that fills the
                // bars in onEvent.
                list = new ListPanel(width, height - 70, 0, 40, graphics);
                list.addChild(new MessageBox(graphics, textTable, 26, 0, 0, width - 5, height - 60, 0xFFFFFF, 0x961C19));
                infoPage1.add(list);
            }

            {
                ListPanel list;

                // Back button
                infoPage2.add(new ImageLabel(graphics, "/data/soft_back.png", 10, height - 18, (short) 0, new Notifier(menu, 4)));
                infoPage2.add(new ImageWidget(graphics, "/data/soft_scroll.png", (width >> 1) - 5, height - 18));

                list = new ListPanel(width, height - 70, 0, 40, graphics);
                // Page 6 shows text 22 and is otherwise laid out like page 5.
                list.addChild(new MessageBox(graphics, textTable, 22, 0, 0, width - 5, height - 60, 0xFFFFFF, 0x961C19));
                infoPage2.add(list);
            }

            {
                ListPanel list;

                // Back button
                infoPage3.add(new ImageLabel(graphics, "/data/soft_back.png", 10, height - 18, (short) 0, new Notifier(menu, 4)));
                infoPage3.add(new ImageWidget(graphics, "/data/soft_scroll.png", (width >> 1) - 5, height - 18));

                list = new ListPanel(width, height - 70, 0, 40, graphics);
                // Page 7 shows text 32.
                list.addChild(new MessageBox(graphics, textTable, 32, 0, 0, width - 5, height - 60, 0xFFFFFF, 0x961C19));
                infoPage3.add(list);
            }

            {
                ListPanel list;

                // Back button
                infoPage4.add(new ImageLabel(graphics, "/data/soft_back.png", 10, height - 18, (short) 0, new Notifier(menu, 4)));
                infoPage4.add(new ImageWidget(graphics, "/data/soft_scroll.png", (width >> 1) - 5, height - 18));

                list = new ListPanel(width, height - 70, 0, 40, graphics);
                // Page 8 shows text 24.
                list.addChild(new MessageBox(graphics, textTable, 24, 0, 0, width - 5, height - 60, 0xFFFFFF, 0x961C19));
                infoPage4.add(list);
            }

            {
                ListPanel list;

                // Back button
                infoPage5.add(new ImageLabel(graphics, "/data/soft_back.png", 10, height - 18, (short) 0, new Notifier(menu, 4)));
                infoPage5.add(new ImageWidget(graphics, "/data/soft_scroll.png", (width >> 1) - 5, height - 18));

                list = new ListPanel(width, height - 70, 0, 40, graphics);
                // Page 9 shows text 30.
                list.addChild(new MessageBox(graphics, textTable, 30, 0, 0, width - 5, height - 60, 0xFFFFFF, 0x961C19));
                infoPage5.add(list);
            }

            // Language selection menu
            {
                Widget list;

                // Back button
                languagePage.add(new ImageLabel(graphics, "/data/soft_back.png", 10, height - 18, (short) 0, new Notifier(menu, 3)));

                // Language list
                list = new ListPanel(width, height - 70, 0, 45, graphics);
                // Labels are literal strings rather than textTable ids. Each entry passes this
                // screen, its own number (5 for the first down to 0 for the last) and page 3, the
                // page the back button also leads to.
                list.addChild(new TextItem("Türkçe", graphics, new SelectionTask(this, 5, menu, 3)));
                list.addChild(new TextItem("Español", graphics, new SelectionTask(this, 4, menu, 3)));
                list.addChild(new TextItem("Italiano", graphics, new SelectionTask(this, 3, menu, 3)));
                list.addChild(new TextItem("Français", graphics, new SelectionTask(this, 2, menu, 3)));
                list.addChild(new TextItem("English", graphics, new SelectionTask(this, 1, menu, 3)));
                list.addChild(new TextItem("Deutsch", graphics, new SelectionTask(this, 0, menu, 3)));

                // This queue becomes page 10.
                languagePage.add(list);
            }

            // Credits screen
            {
                ListPanel list;

                // Back button
                creditsPage.add(new ImageLabel(graphics, "/data/soft_back.png", 10, height - 18, (short) 0, new Notifier(menu, 0)));

                // Opens the web page, then leaves this screen
                creditsPage.add(new ImageLabel(graphics, "/data/soft_haken.png", width - 20, height - 18, (short) 2, new Task() {
                    // This task belongs to the right-hand bottom label, which is placed at width -
                    // 20 with short argument 2.
                    public final void run() {
                        // If platformRequest throws, the catch returns before manager.quit, so the
                        // application stays on the credits page.
                        try {
                            ((CCMIDlet) manager.midlet)
                                    .platformRequest("http://wap.publisher.example/redirect/motoraver-None-/");
                            manager.quit();
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    }

                    public final boolean isSelectable() {
                        return true;
                    }
                }));

                list = new ListPanel(width, height - 70, 0, 45, graphics);
                // The credits banner shows text 28 in a box 40 pixels high and width - 10 wide.
                list.addChild(new Banner(graphics, textTable, 28, 0, 0, width - 10, 40, 0xFFFFFF, 0x961C19));
                creditsPage.add(list);
            }

            // ============================================================
            // Assemble all pages
            // ============================================================
            menu.add(mainPage);
            // mainPage, added just before this line, is position 0. Inserting or reordering pages
            // here shifts every Notifier and setCurrent number that follows.
            menu.add(freeDrivePage);
            menu.add(challengePage);
            menu.add(settingsPage);
            menu.add(aboutPage);
            menu.add(infoPage1);
            menu.add(infoPage2);
            menu.add(infoPage3);
            menu.add(infoPage4);
            menu.add(infoPage5);
            menu.add(languagePage);
            menu.add(creditsPage);
            // Activation comes after all pages are added. setCurrent runs after activate, so the
            // credits page wins over whatever activate selects.
            menu.activate();
            if (showCredits) {
                menu.setCurrent(11);
            }

            // ============================================================
            // 3D Setup
            // ============================================================
            currentTime = System.currentTimeMillis();
            // This font is set on the shared Graphics and applies to the text the menu draws
            // afterwards.
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));

            // selectedCar values 0, 1 and 2 choose a model, and any other value falls back to the
            // van. The GridWalker switch below uses the same case order and must stay in step with
            // this one.
            switch (GameStorage.selectedCar) {
                case 0:
                    figure = new Figure(ResourceLoader.loadBytes("/data/CHALLENGER.mbac"));
                    break;

                case 1:
                    figure = new Figure(ResourceLoader.loadBytes("/data/CHARGER.mbac"));
                    break;

                case 2:
                    figure = new Figure(ResourceLoader.loadBytes("/data/CORVETTE.mbac"));
                    break;

                default:
                    figure = new Figure(ResourceLoader.loadBytes("/data/DRIVE_VAN.mbac"));
                    break;
            }

            ColorCycle colorCycle = new ColorCycle("/data/all_cars.bmp");
            // The colour table is positioned at the saved colour and brightness before its texture
            // is taken.
            colorCycle.seek(GameStorage.carColor, GameStorage.carBrightness);

            textures = new Texture[2];
            // The true argument of MascotCapsule's Texture constructor marks this as a model
            // texture.
            textures[0] = new Texture(ResourceLoader.loadBytes("/data/ki_cars.bmp"), true);
            textures[1] = colorCycle.toTexture();
            figure.setTexture(textures);

            carInstance = new FigureNode(figure, 400);

            physics = new ParticleWorld();
            // Physics and the car controller both work on TrackScene.sceneRenderer, the same scene
            // that TrackScene.render draws every frame.
            physics.tileMap = TrackScene.sceneRenderer;

            switch (GameStorage.selectedCar) {
                case 0:
                    // Each car has its own three float start arguments, and the angles are zero.
                    carController = new GridWalker(193.424F, 129.696F, 481.445F, 0, 0, 0, carInstance, TrackScene.sceneRenderer);
                    break;
                case 1:
                    carController = new GridWalker(149.281F, 111.912F, 402.111F, 0, 0, 0, carInstance, TrackScene.sceneRenderer);
                    break;
                case 2:
                    carController = new GridWalker(160.739F, 106.912F, 400.678F, 0, 0, 0, carInstance, TrackScene.sceneRenderer);
                    break;
                default:
                    carController = new GridWalker(160.392F, 161.809F, 418.087F, 0, 0, 0, carInstance, TrackScene.sceneRenderer);
                    break;
            }

            // The car is attached to the world first, the world's particles are then reset, and
            // only after that does startMove begin from the reset state.
            carController.applyPhysics(physics);
            physics.resetParticles();
            carController.startMove(7, 7, (short) 0);

            // Chase camera
            activeView = chaseView = new ChaseCamera(width, height);
            // The chase camera is active first. It looks at the car's half extents from eye offset
            // (89, 250, 800).
            chaseView.setPerspective(10, 8192, 768);
            ((ChaseCamera) chaseView).target = carInstance;
            ((ChaseCamera) chaseView).setTargetOffset(carController.getHalfExtents());
            ((ChaseCamera) chaseView).setEyeOffset(new Vector3D(89, 250, 800));

            // Camera that is moved near the car every frame
            followView = new Camera2(width, height);
            ((Camera2) followView).target = carInstance;
            ((Camera2) followView).setOffset(carController.getHalfExtents());
            // This camera has no fixed offset; renderScene overwrites its position on every frame.
            followView.setFov(256);

            // Fixed-offset camera
            sideView = new ChaseCamera(width, height);
            // The side camera's eye offset is (450, 130, 700), and the rear camera below uses
            // (350, 130, -200), a negative z.
            sideView.setPerspective(10, 8192, 768);
            ((ChaseCamera) sideView).target = carInstance;
            ((ChaseCamera) sideView).setTargetOffset(carController.getHalfExtents());
            ((ChaseCamera) sideView).setEyeOffset(new Vector3D(450, 130, 700));

            // Fixed-offset camera
            rearView = new ChaseCamera(width, height);
            rearView.setPerspective(10, 8192, 768);
            ((ChaseCamera) rearView).target = carInstance;
            ((ChaseCamera) rearView).setTargetOffset(carController.getHalfExtents());
            ((ChaseCamera) rearView).setEyeOffset(new Vector3D(350, 130, -200));

            // cameraPosition starts at zero, so the first steer call in renderScene receives (0,
            // 0).
            cameraPosition = new Vector3D();
            targetPosition = new Vector3D();
            // Semi-transparency is enabled, with no light and no texture passed.
            effect = new Effect3D(null, 0, true, null);
            titleImage = ResourceLoader.loadImage("/data/titlefont2.png");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        System.gc();
        // Set last, so onEvent never runs against a half-built scene.
        initialized = true;
    }

    /**
     * keys is a bit set. One call draws a whole frame and then applies every set bit, in a fixed
     * order.
     */
    public final void onEvent(int keys) {
        if (initialized) 
        {
            try
            {
                // The first call measures from the timestamp taken in update. Later calls measure
                // frame to frame; for example, previous 1000 and current 1040 give 40.
                previousTime = currentTime;
                currentTime = System.currentTimeMillis();
                elapsedTime = currentTime - previousTime;

                // Drawing order is a black clear, the 3D scene, the bars over the scene, the
                // title, and the menu on top.
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, width, height);
                renderScene();

                graphics.setColor(0x961C19);
                // The top bar covers rows 0 to 36 and the bottom bar the last 20 rows. With height
                // 208, the bottom bar spans rows 188 to 207 and its border line is at y = 188.
                graphics.fillRect(0, 0, width, 37);
                graphics.fillRect(0, height - 20, width, 20);
                graphics.setColor(0xF5C501);
                graphics.drawLine(0, 37, width, 37);
                graphics.drawLine(0, height - 20, width, height - 20);

                graphics.drawImage(titleImage, width >> 1, 10, Graphics.TOP | Graphics.HCENTER);
                // The menu is drawn before the keys are handled, so a key's effect appears on the
                // next frame.
                menu.update();

                if ((keys & 0x100) != 0) {
                    menu.confirm();
                }

                if ((keys & 2) != 0) {
                    menu.stepBack();
                }

                if ((keys & 0x40) != 0) {
                    menu.stepForward();
                }

                if ((keys & 0x4000) != 0) {
                    // The values 0 and 2 match the short argument given to the left (back) and
                    // right bottom-bar labels.
                    menu.handleKey((short) 0);
                }

                if ((keys & 0x2000) != 0) {
                    menu.handleKey((short) 2);
                }
            } catch (Exception e) {
                // Any exception ends the frame silently, and later parts of the frame are skipped.
                return;
            }
        }
    }

    /**
     * Advances the camera timer, steers and steps the car, then draws the track and the car
     * through the active camera.
     */
    private void renderScene() {
        cameraTimer += elapsedTime;

        // Switch to the next view every 10 seconds
        if (cameraTimer > 10000L) {
            // Any leftover time is discarded. For example, 9990 + 40 = 10030 is over 10000, so the
            // timer resets to 0 and the extra 30 ms is lost.
            cameraTimer = 0L;

            // The cameras cycle chase, follow, side, rear and back to chase. If activeView were
            // none of the four, no switch would happen.
            if (activeView == chaseView) {
                activeView = followView;
            } else if (activeView == followView) {
                activeView = sideView;
            } else if (activeView == sideView) {
                activeView = rearView;
            } else if (activeView == rearView) {
                activeView = chaseView;
            }
        }

        // Uses the camera position from the previous frame, since it is refreshed below. The shift
        // by 12 divides by 4096, so x = 8704 gives 2.
        carController.steer(cameraPosition.x >> 12, cameraPosition.z >> 12);
        // A fixed 50 ms step is used whatever elapsedTime was, so the car moves faster when frames
        // come faster.
        physics.step(50L);

        // All 3D drawing happens between bind and release; the 2D overlay in onEvent is drawn
        // after release.
        graphics3D.bind(graphics);

        activeView.update(0L);
        cameraPosition = activeView.getPosition(cameraPosition);
        // The next line rounds the car's x and z to the nearest multiple of 4096 (addition binds
        // tighter than the shifts), adds 512 and fixes the height at 300. For example, x = 5000
        // gives 7048 >> 12 = 1, which becomes 4096 + 512 = 4608. That follow position is used the
        // next time update is called.
        targetPosition = carInstance.getTranslation(targetPosition);
        ((Camera2) followView).setPosition((targetPosition.x + 2048 >> 12 << 12) + 512, 300, (targetPosition.z + 2048 >> 12 << 12) + 512);
        // The track is drawn and flushed before the car, so the car is rendered over the track.
        TrackScene.render(activeView, graphics3D, effect);

        graphics3D.flush();
        carInstance.render(activeView, graphics3D, effect);
        graphics3D.flush();
        graphics3D.release(graphics);
    }

    /**
     * Reads the given screen's textTable field, so a null argument throws NullPointerException.
     */
    public static final TextTable getTextTable(CarSelectScreen carSelectScreen) {
        return carSelectScreen.textTable;
    }
}
