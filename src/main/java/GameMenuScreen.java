import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Menu screen for online play: login and register dialogs, server choice, the entry list and the
 * replay upload step, drawn over a 3D car driving on the track with a rotating camera.
 */
public final class GameMenuScreen extends ScreenState {
	
    private GameEngine sceneManager; 

    
    private Graphics graphics;
    private Graphics3D renderer3D;
    private int screenWidth;
    private int screenHeight;
    private long lastTickTime;

    
	private ScreenStack menu; 
	public TextTable textTable; 
	public InputForm dialog; 
	public MIDlet midlet;
	public Canvas canvas;


    public AppContext session; 
    private Image okIcon;
    private Image quitIcon;

    /**
     * Menu progress: 0 idle, 1 login sent, 2 register sent, 4 connecting to a server, 8 login
     * dialog open, 16 register dialog open, 32 waiting for the replay upload choice.
     */
    public int menuState;

    
    public TrackItem[] highscoreEntries;
    
    
    private String selectedServer;
    private String[] serverHosts; 
    private int selectedServerIndex;
    public String selectedName;
    public String selectedTime;

    
    
    private ParticleWorld physics = null;
    private GridWalker carController = null;
    
    private Camera currentCamera = null;
    private Camera cameraSide = null;
    private Camera cameraTrack = null;
    private Camera cameraRear = null;
    private Camera cameraFront = null;
    private Texture textures[] = null;
    private Figure carModel = null;
    private FigureNode carObject = null;
    private Vector3D cameraPosition = null;
    private Vector3D targetPosition = null;
    private Effect3D effect = null;
    private long cycleTimer = 0;


    private Image titleImage = null;
    
    private long scrollPosition;
    private int scrollX;
    private String scrollText;
    private long scrollIncrement;

    
	public ScreenState nextScene; 
	public ScreenState raceScene; 
	public ScreenState backScene; 

	
	public long replayId;
	public byte[] replayData;
	public boolean replayReady;


	public Banner waitBanner;
	public Banner uploadBanner;
	public int cancelDelay;
	
			
	/**
	 * Starts far off screen so the first frame on page 2 wraps it to screenWidth: -10000 - 1 is
	 * below minus the width of any string narrower than 10000 px.
	 */
	private int marqueeX = -10000;
		
    
	public GameMenuScreen(GameEngine sceneManager, Graphics3D g3d, Graphics g, int width, int height, TextTable textTable) {
		super();
        this.sceneManager = sceneManager;
        this.renderer3D = g3d;
		nextScene = null;
		raceScene = null;

        this.graphics = g;
        this.screenWidth = width;
        this.screenHeight = height;
        session = null;
        highscoreEntries = null;
		menu = null;
		backScene = null;
		lastTickTime = System.currentTimeMillis();
		menuState = 0;
		dialog = null;
		midlet = null;
		canvas = null;
		selectedServer = null;
		selectedName = null;
		selectedTime = null;
		serverHosts = null;
		waitBanner = null;
		selectedServerIndex = 0;
		replayId = 0;
		replayData = null;
		replayReady = false;
		okIcon = null;
		quitIcon = null;
		cancelDelay = 10;
		this.textTable = textTable;
	}

	/**
	 * Must run before update(), which builds the input dialog from these.
	 */
	public final void bindDisplay(MIDlet midlet, Canvas canvas) {
		this.midlet = midlet;		
		this.canvas = canvas;
	}

	/**
	 * Shows the entry list for the chosen server. Every entry is hidden except the last, the solo
	 * entry, which stays visible.
	 */
	private void connectToServer() {
		selectedServer = serverHosts[selectedServerIndex];
		session.loadServers(selectedServer, highscoreEntries, menu);
		for (int i = 0; i < highscoreEntries.length; i++) {
			highscoreEntries[i].setLabels("","");
			highscoreEntries[i].visible = false;
			highscoreEntries[i].selectable = true;
		}
		highscoreEntries[highscoreEntries.length-1].setLabels("!            Lonely Battle            !","");
		highscoreEntries[highscoreEntries.length-1].visible = true;
		// Page 2 is the entry list, the third queue added in update().
		menu.setCurrent(2);
		cancelDelay = 10; // F1 that skipped the upload does not also cancel the load
	}

	
	/**
	 * Builds the menu pages and the 3D backdrop. Needs session set and bindDisplay() called first.
	 */
	public final void update() {
        try {          
        	ResourceLoader.loadImage("/data/soft_skip.png");
        	okIcon = ResourceLoader.loadImage("/data/soft_haken.png");
        	quitIcon = ResourceLoader.loadImage("/data/soft_quit.png");
        } catch (Exception ex) {
	    }	
		
        cancelDelay = 10;
        
		// Ten entries. MenuAction ids 8..17 map to index id-8, and id 17 is the solo entry.
		highscoreEntries = new TrackItem[10];
		// Indexed by MenuAction ids 3..6 as id-3. RaceScene cupLevel later becomes 9 plus this
		// index.
		serverHosts = new String[4];
		serverHosts[0] = "hts://motoraver-mp1";
		serverHosts[1] = "hts://motoraver-mp2";
		serverHosts[2] = "hts://motoraver-mp3";
		serverHosts[3] = "hts://motoraver-mp4";

	    menu = new ScreenStack();

		ActionQueue play = new ActionQueue();
		ActionQueue join = new ActionQueue();
		ActionQueue register = new ActionQueue();
		new ActionQueue();
		
		dialog = new InputForm(midlet, canvas);
				
		session.init();
		
		waitBanner = new Banner(graphics,textTable, 47, 10, 30, screenWidth-20, screenHeight, 0xFFFFFF,0x961C19);		
		waitBanner.activate((ActionQueue) null);
		uploadBanner = new Banner(graphics,textTable, 40, 10, 45, screenWidth-20, screenHeight, 0xFFFFFF,0x961C19);		
		uploadBanner.activate((ActionQueue) null);		
		
		
		play.add(new ImageLabel(graphics, "/data/soft_back.png", 10, screenHeight-18, (short) 0, new MenuAction(this, -1)));	
		
	    Widget w = new ListPanel(screenWidth, screenHeight-60, 0, 45, graphics);
	    w.addChild(new Banner(graphics,GameStorage.textTable, 33, 10, 30, screenWidth-20, screenHeight, 0xFFFFFF,0x961C19));
		w.addChild(new TextItem(textTable,38, graphics, new MenuAction(this, 0)));		
		w.addChild(new TextItem(textTable,34, graphics, new MenuAction(this, 1)));				
		play.add(w);
		
		join.add(new ImageLabel(graphics, "/data/soft_back.png", 10, screenHeight-18, (short) 0, new MenuAction(this, 2)));
	    
	    w = new ListPanel(screenWidth, screenHeight-70, 0, 45, graphics);
	    // Listed from the fourth server to the first, so id 6 selects serverHosts[3].
	    w.addChild(new TextItem(textTable,13, graphics, new MenuAction(this, 6)));
		w.addChild(new TextItem(textTable,11, graphics, new MenuAction(this, 5)));
		w.addChild(new TextItem(textTable,9, graphics, new MenuAction(this, 4)));
		w.addChild(new TextItem(textTable,7, graphics, new MenuAction(this, 3)));
		join.add(w);
		
		register.add(new ImageLabel(graphics, "/data/soft_back.png", 10, screenHeight-18, (short) 0, new Notifier(menu, 1)));
		
	    w = new AnimatedGroup(screenWidth, screenHeight, 0, 45, graphics);
	    for (int i = 0; i < highscoreEntries.length; i++) {
	    	if (i == highscoreEntries.length-1) {
	    		highscoreEntries[i] = new TrackItem("!            Lonely Battle            !", graphics, new MenuAction(this, 8+i));
	    	} else {
	    		highscoreEntries[i] = new TrackItem("!            highscoreDummy           !", graphics, new MenuAction(this, 8+i));
	    		highscoreEntries[i].visible = false;
	    	}
    		highscoreEntries[i].selectable = true;
	    	w.addChild(highscoreEntries[i]);
	    }
		register.add(w);
				
		// Page indices follow this add order: 0 play, 1 server list, 2 entry list. setCurrent,
		// setPending and MenuAction rely on them.
		menu.add(play);		
		menu.add(join);
		menu.add(register);
		

		menu.activate();
	    menu.setPending(0);
		
		
		// Entering with menuState 4 reconnects to the last selected server. selectedServerIndex is
		// not cleared by reset(), so it survives re-entry.
		switch (menuState) {
			case 4:
				connectToServer();	
		}		
				
				
	    
	    try {
	        // selectedCar 0..2 picks a model and any other value uses the van. The GridWalker
	        // switch below must keep the same order, since its first three numbers belong to each
	        // model.
	        switch (GameStorage.selectedCar) {
	        case 0:            
            	carModel = new Figure(ResourceLoader.loadBytes("/data/CHALLENGER.mbac"));
	        	break;
	        case 1:
	        	carModel = new Figure(ResourceLoader.loadBytes("/data/CHARGER.mbac"));
	        	break;
	        case 2:
	        	carModel = new Figure(ResourceLoader.loadBytes("/data/CORVETTE.mbac"));
	        	break;
	        default:
	        	carModel = new Figure(ResourceLoader.loadBytes("/data/DRIVE_VAN.mbac"));
	        	break;
	        }
            
            
	        ColorCycle cycle = new ColorCycle("/data/all_cars.bmp");
	        cycle.seek(GameStorage.carColor, GameStorage.carBrightness);
	        textures = new Texture[2];
	        textures[0] = new Texture(ResourceLoader.loadBytes("/data/ki_cars.bmp"), true);
            textures[1] = cycle.toTexture();
            carModel.setTexture(textures);
            carObject = new FigureNode(carModel, 400);
            physics = new ParticleWorld();
            physics.tileMap = TrackScene.sceneRenderer;
            switch (GameStorage.selectedCar) {
	        case 0:
            	carController = new GridWalker(193.424f, 129.696f, 481.445f, 0.0f, 0.0f, 0.0f, carObject, TrackScene.sceneRenderer);
	        	break;
	        case 1:
	        	carController = new GridWalker(149.281f, 111.912f, 402.111f, 0.0f, 0.0f, 0.0f, carObject, TrackScene.sceneRenderer);
	        	break;
	        case 2:
	        	carController = new GridWalker(160.739f, 106.912f, 400.678f, 0.0f, 0.0f, 0.0f, carObject, TrackScene.sceneRenderer);
	        	break;
	        default:
	        	carController = new GridWalker(160.392f, 161.809f, 418.087f, 0.0f, 0.0f, 0.0f, carObject, TrackScene.sceneRenderer);
	        	break;
	        }
	        // Physics is bound and its particles reset before the first move.
	        carController.applyPhysics(physics);
	        physics.resetParticles();

            carController.startMove(7, 7, (short) 0);
            
            // Starts on the side camera. updateCameras() cycles on from here.
            currentCamera = cameraSide = new ChaseCamera(screenWidth, screenHeight);
            cameraSide.setPerspective(10, 8192, 768);
            ((ChaseCamera)cameraSide).target = carObject;
            ((ChaseCamera)cameraSide).setTargetOffset(carController.getHalfExtents());
            ((ChaseCamera)cameraSide).setEyeOffset(new Vector3D(89, 250, 800));
            
            cameraTrack = new Camera2(screenWidth, screenHeight);
            ((Camera2)cameraTrack).target = carObject;
            ((Camera2)cameraTrack).setOffset(carController.getHalfExtents());
            cameraTrack.setFov(256);

            cameraRear = new ChaseCamera(screenWidth, screenHeight);
            cameraRear.setPerspective(10, 8192, 768);
            ((ChaseCamera)cameraRear).target = carObject;
            ((ChaseCamera)cameraRear).setTargetOffset(carController.getHalfExtents());
            ((ChaseCamera)cameraRear).setEyeOffset(new Vector3D(450, 130, 700));

            cameraFront = new ChaseCamera(screenWidth, screenHeight);
            cameraFront.setPerspective(10, 8192, 768);
            ((ChaseCamera)cameraFront).target = carObject;
            ((ChaseCamera)cameraFront).setTargetOffset(carController.getHalfExtents());
            ((ChaseCamera)cameraFront).setEyeOffset(new Vector3D(350, 130, -200));
            
            cameraPosition = new Vector3D();
            targetPosition = new Vector3D();
            effect = new Effect3D(null, 0, true, null);
            titleImage = ResourceLoader.loadImage("/data/titlefont2.png");
        } catch (Exception ex) {
	    }
	    scrollPosition = 0;
	    scrollIncrement = 0;
		scrollText = null;
        
	}
	
	
	/**
	 * Releases what update() built. textures and carModel must be non-null, so call this only
	 * after update() loaded them. menuState and selectedServerIndex are kept.
	 */
	public final void reset() {
		// Dealloc
		serverHosts = null;
		highscoreEntries = null;
		dialog = null;
		selectedServer = null;		
		serverHosts = null;

        physics = null;
        carController = null;
        currentCamera = null;
        cameraSide = null;
        cameraTrack = null;
        cameraRear = null;
        cameraFront = null;
        for (int i = 0; i < textures.length; i++) {
        	textures[i].dispose();
        }
        textures = null;
        carModel.dispose();
        carModel = null;
        carObject = null;
        cameraPosition = null;
        targetPosition = null;
        effect = null;
        titleImage = null;
		waitBanner = null;
		
		okIcon = null;
		quitIcon = null;
		scrollText = null;
		System.gc();
	}

	
	/**
	 * Called once per frame with the pressed key bits. It polls the session, handles the dialogs
	 * and loading, then draws the menu.
	 */
	public final void onEvent(int keys) {
		session.poll();

		if ((session.flags & AppContext.FLAG_CANCEL) != 0) {
            // Subtracting clears the bit only because it was just tested as set.
            session.flags -= AppContext.FLAG_CANCEL;
			menu.setCurrent(0);
			session.mode = 0;
			session.init();
			menuState = 0;
			return;
		}
		
		// Login
		
		if (menuState == 1 && (session.flags & AppContext.FLAG_SUBMIT) != 0) {
			dialog.show(1, "Login\n"+session.errorText);
			menuState = 8;
		}
		
		//Register
		if (menuState == 2 && (session.flags & AppContext.FLAG_SUBMIT) != 0) {
			dialog.show(4, "Register\n"+session.errorText);
			menuState = 16;
		}


		// While the dialog is up nothing else is drawn or handled. On close, a null primary value
		// means cancel and goes back to page 0. The submit flag is cleared only here, so the retry
		// check above does not reopen the dialog at once.
		if (menuState == 16) {
			if (dialog.active == 1) {
				return;
			} else {
				menuState = 2;
				if (dialog.primaryValue != null) {
					session.register(dialog.primaryValue, dialog.secondaryValue);
					menu.setCurrent(1);
				} else {
					menu.setCurrent(0);
				}
            	if ((session.flags & AppContext.FLAG_SUBMIT) != 0) {
                    session.flags -= AppContext.FLAG_SUBMIT;
            	}
			}
		}

		// Same flow as register, for login.
		if (menuState == 8) {
			if (dialog.active == 1) {
				return;
			} else {
				menuState = 1;
				if (dialog.primaryValue != null) {
					session.login(dialog.primaryValue, dialog.secondaryValue);
					menu.setCurrent(1);
				} else {
					menu.setCurrent(0);
				}
            	if ((session.flags & AppContext.FLAG_SUBMIT) != 0) {
                    session.flags -= AppContext.FLAG_SUBMIT;
            	}
			}
		}
	

		// While loading, only the wait banner is shown. Cancel with 0x4000 is ignored until
		// cancelDelay has counted down 10 frames from its last reset, and page 0 offers no cancel.
		if (session.isLoading()) {
			waitBanner.draw();
			if (menu.current != 0) {
				graphics.drawImage(quitIcon, 10, screenHeight-18, 0);
				cancelDelay--;
				if ((cancelDelay <= 0) && ((keys & 0x4000) != 0))  {
					cancelDelay = 10;
					session.mode = 0;
					menu.setCurrent(0);
					session.disconnect();
					session.init();
					menuState = 0;
				}			
			}
			return;			
		}

		session.consume();
		
		
		// Render
		graphics.setColor(0x0);		
		graphics.fillRect(0,0, screenWidth, screenHeight);		
	
		// The 3D scene is drawn first so the bars and title cover it.
		updateCameras();


		graphics.setColor(0x961C19);		
		graphics.fillRect(0,0, screenWidth, 37);
		graphics.fillRect(0,screenHeight-20, screenWidth, 20);
		graphics.setColor(0xF5C501);
		graphics.drawLine(0,37, screenWidth, 37);
		graphics.drawLine(0, screenHeight-20, screenWidth, screenHeight-20);		
		
		// Title
		graphics.drawImage(titleImage,screenWidth >> 1,10,Graphics.HCENTER | Graphics.TOP);

		
		// Upload step. 0x2000 (ok icon, right) uploads the replay first, and 0x4000 (quit icon,
		// left) skips it. Both reconnect to the server and move to state 4.
		if (replayReady && menuState == 32 && replayData != null) {
			uploadBanner.draw();
			graphics.drawImage(okIcon, screenWidth-okIcon.getWidth()-4, screenHeight-okIcon.getHeight()-4, 0);
			graphics.drawImage(quitIcon, 4, screenHeight-quitIcon.getHeight()-4, 0);
			
			if ((keys & 0x2000) != 0) {
				replayReady = false;
				session.uploadReplay(replayId, replayData);
				connectToServer();
				menuState = 4;
			}

			// Cancel
			if ((keys & 0x4000) != 0) {
				replayReady = false;
				connectToServer();
				menuState = 4;
			}			
			
			return;
		}
		
		// Lobby
		if (session.isConnected() && (menu.current == 2 || menuState == 4)) {
			((RaceScene) raceScene).cupLevel = (short) (9+selectedServerIndex);
			((RaceScene) raceScene).replayData = session.replayBytes;
			((CarSelectScreen2) nextScene).hasPendingSelection = true;
			session.consume();
			sceneManager.setScreen(nextScene);
			return;
		}
		

		// 0x100 confirms, 2 steps back and 0x40 steps forward. The soft keys 0x4000 and 0x2000
		// reach the menu as 0 and 2.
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
			menu.handleKey((short) 0);
		}

		if ((keys & 0x2000) != 0) {
			menu.handleKey((short) 2);
		}		

	    
	    menu.update();	    	    
	    // Page 1 draws the message ticker. Other pages only rebuild its text.
	    if (menu.current == 1) {
	    	drawMarquee(false);
	    } else {
	    	drawMarquee(true);
	    }
	    if (menu.current == 2) {
		   
		    // Clips to the bottom bar right of the left soft key, so the text scrolling left
		    // vanishes at x 50.
		    graphics.setClip(ResourceLoader.scaleValue(50),screenHeight-GameStorage.font.getHeight()-5,screenWidth-ResourceLoader.scaleValue(50),GameStorage.font.getHeight()+5);		
		    
			graphics.setColor(0xFFFFFF);
			// Moves 1 px left per frame and restarts at screenWidth once it is fully past the
			// clip's left edge.
			graphics.drawString(GameStorage.textTable.getString(45),ResourceLoader.scaleValue(50)+(marqueeX--),screenHeight-GameStorage.font.getHeight()-5,0);
			if (marqueeX <= -GameStorage.font.stringWidth(GameStorage.textTable.getString(45))) {
				marqueeX = screenWidth;			
			}
		    graphics.setClip(0,0,screenWidth,screenHeight);

	    }
	    
	}


		/**
		 * With init true it only rebuilds the text from new messages, starting at its own width.
		 * With false it rebuilds starting at screenWidth and draws one frame. Empty messages are
		 * skipped, so {"a","","b"} gives "+++ a+++ b +++". Message entries must be non-null.
		 */
		public final void drawMarquee(boolean init) {
		if (init) {
			if (session.hasMessage) {
				session.hasMessage = false;		
				scrollText = "";
				for (int i = 0; i < session.messages.length; i++) {
					if (session.messages[i].compareTo("") == 0) {
						continue;
					} else {
						scrollText += "+++ "+session.messages[i];
					}
				}
				scrollText += " +++";
				scrollX = GameStorage.font.stringWidth(scrollText);
			}  
		} else {
		  if (session.hasMessage) {
			  session.hasMessage = false;		  
			  scrollText = "";
			  for (int i = 0; i < session.messages.length; i++) {
				  if (session.messages[i].compareTo("") == 0) {
					  continue;
				  } else {
					  scrollText += "+++ "+session.messages[i];
				  }
			  }
			  scrollText += " +++";
			  scrollX = screenWidth;
		  }
		  
		  if (scrollText != null) {
			    graphics.setClip(ResourceLoader.scaleValue(50),screenHeight-GameStorage.font.getHeight()-5,screenWidth-ResourceLoader.scaleValue(50),GameStorage.font.getHeight()+5);		
				graphics.setColor(0xFFFFFF);
				graphics.drawString( scrollText,ResourceLoader.scaleValue(50)+(scrollX--), screenHeight-GameStorage.font.getHeight()-5, 0);
				if (scrollX <= -GameStorage.font.stringWidth(scrollText)) {
					scrollX = screenWidth;			
				}
			    graphics.setClip(0,0,screenWidth,screenHeight);
				scrollPosition += scrollIncrement;
		  }		
		}
	}

	
	/**
	 * Arms the upload step, which onEvent shows while menuState is 32.
	 */
	public final void setReplay(long replayId, byte[] replayData) {
		this.replayId = replayId;
		this.replayData = replayData;
		this.replayReady = true;
	}

	
	/**
	 * Advances the backdrop by one frame and renders it.
	 */
	private void updateCameras() {
        long now = lastTickTime;
        lastTickTime = System.currentTimeMillis();
        cycleTimer += lastTickTime - now;
        // Every 10 s the camera rotates: side, track, rear, front, then side again.
        if (cycleTimer > 10000) {
        	cycleTimer = 0;
	        if (currentCamera == cameraSide) {
	        	currentCamera = cameraTrack;
	        } else if (currentCamera == cameraTrack) {
	        	currentCamera = cameraRear;
	        } else if (currentCamera == cameraRear) {
	        	currentCamera = cameraFront;
	        } else if (currentCamera == cameraFront) {
	        	currentCamera = cameraSide;
	        }	        
        }
        // Steers toward the camera position from the previous frame, shifted by 12: x 8192 gives
        // 2.
        carController.steer(cameraPosition.x >> 12, cameraPosition.z >> 12);

        // Fixed 50 ms step per frame.
        physics.step(50);

        renderer3D.bind(graphics);
        currentCamera.update(0);
        cameraPosition = currentCamera.getPosition(cameraPosition);
        targetPosition = carObject.getTranslation(targetPosition);
        ((Camera2)cameraTrack).setPosition(((targetPosition.x + 2048 >> 12) << 12) + 512, 300, ((targetPosition.z + 2048 >> 12) << 12) + 512);

        // render scene
        TrackScene.render(currentCamera, renderer3D, effect);
        renderer3D.flush();
        carObject.render(currentCamera, renderer3D, effect);
        renderer3D.flush();
        renderer3D.release(graphics);
	}

	public static final int getServerIndex(GameMenuScreen screen) {
		return screen.selectedServerIndex;
	}

	public static final GameEngine getSceneManager(GameMenuScreen screen) {
		return screen.sceneManager;
	}

	public static final String getSelectedServer(GameMenuScreen screen) {
		return screen.selectedServer;
	}

	public static final ScreenStack getMenu(GameMenuScreen screen) {
		return screen.menu;
	}

	public static final int setServerIndex(GameMenuScreen screen, int index) {
		screen.selectedServerIndex = index;
		return index;
	}

	public static final String setSelectedServer(GameMenuScreen screen, String server) {
		screen.selectedServer = server;
		return server;
	}

	public static final String[] getServerHosts(GameMenuScreen screen) {
		return screen.serverHosts;
	}
	
	
}
