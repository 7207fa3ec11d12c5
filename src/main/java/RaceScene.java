/*
 * Runs one race stage on a MascotCapsule 3D scene. update() loads images and textures, has
 * StageLoader build the stage, and sets up cameras, banners and, for some stages, pose recorders;
 * after that, onEvent(int) is called once per frame with a key bitmask. Each call measures the
 * time since the last one, draws the 3D scene and HUD through renderScene(), and then runs fixed
 * 50 ms steps that move the player, traffic or opponents and record or play back car poses through
 * updateCarPoses(). The stateFlags bits carry the scene from an overview, through a countdown and
 * one of four driving modes, to a finish banner and, for stage types 2 and 3, a looping replay.
 * Keys can pause, switch the driving view, or leave to the screens given by setNextScreens();
 * reset() drops the loaded assets again.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends ScreenState so the engine can switch to it with setScreen. Most fields below stay null
 * until update() fills them, and reset() sets them back to null.
 */
public final class RaceScene extends ScreenState {
  
  // external references
  private GameEngine engine;
  /**
   * Targets of the exit keys in onEvent. The quit key goes to menuScreen, or to resultScreen on
   * stage type 3. The next key after a finish goes to resultScreen, storyScreen or carScreen,
   * depending on the stage type and on whether the course state is 1.
   */
  private ScreenState menuScreen;
  private ScreenState resultScreen;
  private ScreenState storyScreen;
  private ScreenState carScreen;
  private Graphics3D renderer3d;
  private Graphics canvasGraphics;
  private Image cityMapImage;
  private Image checkpointImage;
  private Image oneWayImage;
  /**
   * Countdown images are drawn from index 3 down to index 0 as phaseTimer passes 3000, 2000, 1000
   * and 0 ms.
   */
  private Image[] countdownImages;
  /**
   * Soft key images: index 0 is always drawn at the left, 1 while driving, 2 after a won finish,
   * in the overview and while paused, and 3 after a lost finish.
   */
  private Image[] softKeyImages;
  private Image nitroImage;
  /**
   * Decremented on every onEvent call. The quit, next and camera keys act only once it is below
   * zero, and those that act set it back to 10. A held key therefore fires at most once every
   * eleven calls.
   */
  private int countdownTicks;
  
  // race state
  public short cupLevel = 1;
  private short playerIndex = 0;
  
  // screen dimensions
  private int screenWidth;
  private int screenHeight;
  
  // text & ui
  private TextTable textTable;
  /**
   * Banner slots: 0 is drawn after a win and 1 after a loss. Stage type 1 adds slot 2, drawn while
   * the track is highlighted, and slot 3, drawn for course state 3.
   */
  private Banner[] banners;
  
  // 3D rendering
  private Effect3D effect;
  private Texture[] textures;
  private Texture playerTexture;
  
  // cameras
  private Camera chaseCamera;
  private Camera bonnetCamera;
  private Camera followCamera;
  /**
   * Always refers to one of the camera fields. renderScene draws through it, and onEvent updates
   * only this camera, plus the ones renderScene and updateCarPoses update by hand.
   */
  private Camera activeCamera;
  
  // timing
  private long elapsedTotal;
  /**
   * Milliseconds owed to or taken from the fixed 50 ms steps. It carries over between frames and
   * goes negative when a short frame still gets its minimum of one step.
   */
  private long frameAccumulator;
  private long currentTime;
  private long previousTime;
  private long frameDelta;
  /**
   * One countdown shared by several phases: the start countdown, the finish banners, the replay
   * camera cycle and the one-way warning blink. Each phase sets it to 4000 (or 400 for the blink)
   * when it begins.
   */
  private long phaseTimer;
  
  // positions of the player car and the active camera
  private Vector3D playerPosition;
  private Vector3D cameraPosition;
  
  // replay/spectator
  private Camera startCamera = null;
  private Camera trackCamera = null;
  private Camera overviewCamera = null;
  private Camera introCamera = null;
  /**
   * Recorder 0 always holds the player. With cupLevel 9 or more, recorder 1 plays back a ghost.
   * For stage type 2, recorder i + 1 records opponent i.
   */
  public QuaternionRecorder[] recorders = null;
  /**
   * Loaded into the ghost recorder by update() when cupLevel is 9 or more. When it is null, the
   * ghost recorder starts empty and the replay header stays all zero.
   */
  public byte[] replayData = null;
  /**
   * Pose exchange buffer. Entries 0 to 8 hold the rotation and 9 to 11 the translation. A value of
   * -1000 at entry 10 marks that a recorder has no more poses.
   */
  private float[] matrixBuffer = null;
  private AffineTrans carMatrix = null;
  
  // pause state
  private boolean paused = false;
  /**
   * Set to 100 when the game pauses and halved on every paused frame, so the pause bars slide in
   * over about seven frames.
   */
  private int pauseSlideOffset;
  
  // scene flags: 2 = overview before start, 4 = countdown, 8/16 = finish banners,
  // 32 = replay, 512/1024/2048/4096 = driving (one bit per stage type)
  private int stateFlags;

  /**
   * Stores the engine, renderer, canvas, screen size and text table. All assets, cameras and
   * recorders stay null until update() runs.
   */
  public RaceScene(GameEngine p_engine, Graphics3D p_renderer3d, Graphics p_canvasGraphics, int p_width, int p_height, TextTable p_textTable) {
    this.engine = p_engine;
    this.menuScreen = null;
    this.resultScreen = null;
    this.renderer3d = p_renderer3d;
    this.canvasGraphics = p_canvasGraphics;
    this.screenWidth = p_width;
    this.screenHeight = p_height;
    this.textTable = p_textTable;
    this.frameDelta = 0L;
    this.previousTime = 0L;
    this.currentTime = 0L;
    this.elapsedTotal = 0L;
    // 4000 ms, matching the four one-second countdown images.
    this.phaseTimer = 4000L;
    this.effect = null;
    this.textures = null;
    this.chaseCamera = null;
    this.activeCamera = null;
    this.playerPosition = null;
    this.cameraPosition = null;
  }

  /**
   * Must be called before the player can press an exit key, because onEvent casts these screens
   * and switches to them.
   */
  public final void setNextScreens(ScreenState p_menu, ScreenState p_result, ScreenState p_story, ScreenState p_cars) {
    this.menuScreen = p_menu;
    this.resultScreen = p_result;
    this.storyScreen = p_story;
    this.carScreen = p_cars;
  }

  /**
   * Expects update() to have run, because it walks the textures array created there. It disposes
   * each texture, clears every asset and camera reference, releases the stage data in StageLoader
   * and then asks for garbage collection.
   */
  public final void reset() {
    this.effect = null;
    for (int i = 0; i < this.textures.length; i++) {
      if (this.textures[i] != null) {
        this.textures[i].dispose();
      }
    }
    this.textures = null;
    this.chaseCamera = null;
    this.introCamera = null;
    this.overviewCamera = null;
    this.trackCamera = null;
    this.startCamera = null;
    this.activeCamera = null;
    this.playerPosition = null;
    this.cameraPosition = null;
    this.cityMapImage = null;
    this.checkpointImage = null;
    this.oneWayImage = null;
    this.countdownImages = null;
    this.softKeyImages = null;
    this.nitroImage = null;
    this.banners = null;
    this.recorders = null;
    this.matrixBuffer = null;
    StageLoader.release();
    System.gc();
  }

  /**
   * Stored for the next update(), which passes both values to StageLoader.load. It must therefore
   * be called before update().
   */
  public final void setPlayerTexture(short p_playerIndex, Texture p_texture) {
    this.playerIndex = p_playerIndex;
    this.playerTexture = p_texture;
  }

  /**
   * Builds the whole stage for the current cupLevel: assets, timing, recorders, stage data,
   * cameras and banners. Exceptions while loading assets are swallowed, so the rest of the setup
   * still runs.
   */
  public final void update() {
    try {
      ColorCycle colorCycle = new ColorCycle("/data/all_cars.bmp");
      colorCycle.seek(13, 100);
      // textures[0] and the colour-cycled car bitmap are handed to StageLoader.load together with
      // the player texture.
      this.textures = new Texture[2];
      this.textures[0] = new Texture(ResourceLoader.loadBytes("/data/ki_cars.bmp"), /* isForModel */ true);
      this.textures[1] = colorCycle.toTexture();
      this.cityMapImage = ResourceLoader.loadImage("/data/city_map.png");
      this.checkpointImage = ResourceLoader.loadImage("/data/checkpnt1.png");
      this.oneWayImage = ResourceLoader.loadImage("/data/one_way.png");
      
      this.countdownImages = new Image[4];
      this.countdownImages[0] = ResourceLoader.loadImage("/data/countdown_go.png");
      this.countdownImages[1] = ResourceLoader.loadImage("/data/countdown1.png");
      this.countdownImages[2] = ResourceLoader.loadImage("/data/countdown2.png");
      this.countdownImages[3] = ResourceLoader.loadImage("/data/countdown3.png");
      
      this.softKeyImages = new Image[4];
      this.softKeyImages[0] = ResourceLoader.loadImage("/data/soft_menu.png");
      this.softKeyImages[1] = ResourceLoader.loadImage("/data/soft_pause.png");
      this.softKeyImages[2] = ResourceLoader.loadImage("/data/soft_play.png");
      this.softKeyImages[3] = ResourceLoader.loadImage("/data/soft_retry.png");
      
      // Blocks the quit, next and camera keys for the first frames of the stage.
      this.countdownTicks = 10;
      this.nitroImage = ResourceLoader.loadImage("/data/nitro_flasche.png");
      System.gc();
    } catch (Exception e) {
    }

    // All clocks start at the same instant, so the first onEvent sees a frameDelta close to the
    // real frame time and the accumulator starts empty.
    long currentTime = System.currentTimeMillis();
    this.previousTime = currentTime;
    this.currentTime = currentTime;
    this.elapsedTotal = currentTime;
    this.frameDelta = 0L;
    this.frameAccumulator = 0L;
    this.phaseTimer = 4000L;
    this.effect = new Effect3D(null, 0, true, null);

    // Stays all zero unless a stored replay supplies a header. It is passed to StageLoader.load in
    // either case.
    int[] replayHeader = new int[3];
    // Ghost mode: recorder 0 records this run, and recorder 1 replays replayData. The header of
    // recorder 0 stores the selected car, colour and brightness, so the run can be replayed later.
    if (cupLevel >= 9) {
      this.recorders = new QuaternionRecorder[2];
      for (int i = 0; i < this.recorders.length; i++) {
        this.recorders[i] = new QuaternionRecorder(20, 600);
      }
      this.matrixBuffer = new float[16];
      this.carMatrix = new AffineTrans();
      this.recorders[0].loadFrom(null);
      this.recorders[1].loadFrom(this.replayData);
      if (this.replayData != null) {
        replayHeader = this.recorders[1].readHeader(replayHeader);
      }
      this.recorders[0].writeHeader(GameStorage.selectedCar, GameStorage.carColor, GameStorage.carBrightness);
    }

    // Fills StageLoader's static state: stageType, player, carNodes, course, traffic, opponents,
    // world and carGroup. Everything after this line reads that state.
    StageLoader.load(this.cupLevel, this.playerIndex, this.playerTexture, this.textures, TrackScene.textures[1], TrackScene.sceneRenderer, replayHeader);

    // Stage type 2 replaces any ghost recorders with one recorder per car, the player first. Each
    // gets a header of -1 values.
    if (StageLoader.stageType == 2) {
      this.recorders = new QuaternionRecorder[StageLoader.opponents.length + 1];
      for (int i = 0; i < this.recorders.length; i++) {
        this.recorders[i] = new QuaternionRecorder(8, 600);
        this.recorders[i].writeHeader(-1, -1, -1);
      }
      this.matrixBuffer = new float[16];
      this.carMatrix = new AffineTrans();
    }

    // Default driving camera: it follows carNodes[0] from an eye 300 units behind and 150 above
    // the car's half extents.
    this.chaseCamera = new ChaseCamera(this.screenWidth, this.screenHeight);
    this.chaseCamera.setPerspective(100, 8192, 768);
    ((ChaseCamera) this.chaseCamera).target = StageLoader.carNodes[0];
    ((ChaseCamera) this.chaseCamera).setTargetOffset(StageLoader.player.getHalfExtents());

    Vector3D pos = StageLoader.player.getHalfExtents();
    pos.z -= 300;
    pos.y += 150;
    ((ChaseCamera) this.chaseCamera).setEyeOffset(pos);

    // In-car view. While it is active, renderScene copies the car transform into it and skips
    // drawing the player model.
    Vector3D bonnetOffset = StageLoader.player.getHalfExtents();
    bonnetOffset.z += 100;
    bonnetOffset.y += 100;
    this.bonnetCamera = new FollowCamera(this.screenWidth, this.screenHeight, bonnetOffset);
    this.bonnetCamera.setFov(600);

    // Stage type 0 starts driving at once with the chase camera. Every other type first shows the
    // orbiting follow camera in the overview state 2, and the fire key then starts the countdown.
    if (StageLoader.stageType != 0) {
      this.stateFlags = 2;
      this.followCamera = new Camera2(this.screenWidth, this.screenHeight);
      ((Camera2) this.followCamera).target = StageLoader.carNodes[0];
      ((Camera2) this.followCamera).setOffset(StageLoader.player.getHalfExtents());
      this.activeCamera = this.followCamera;
    } else {
      this.stateFlags = 512;
      this.activeCamera = this.chaseCamera;
    }

    this.paused = false;

    // Four replay cameras, cycled every 4000 ms by updateCarPoses during the replay state 32. Only
    // stage types 2 and 3 reach that state.
    if (StageLoader.stageType == 2 || StageLoader.stageType == 3) {
      this.startCamera = new ChaseCamera(this.screenWidth, this.screenHeight);
      this.startCamera.setPerspective(10, 8192, 768);
      ((ChaseCamera) this.startCamera).target = StageLoader.carNodes[0];
      ((ChaseCamera) this.startCamera).setTargetOffset(StageLoader.player.getHalfExtents());
      ((ChaseCamera) this.startCamera).setEyeOffset(new Vector3D(89, 150, 800));

      this.trackCamera = new Camera2(this.screenWidth, this.screenHeight);
      ((Camera2) this.trackCamera).target = StageLoader.carNodes[0];
      ((Camera2) this.trackCamera).setOffset(StageLoader.player.getHalfExtents());
      this.trackCamera.setFov(256);

      this.overviewCamera = new ChaseCamera(this.screenWidth, this.screenHeight);
      this.overviewCamera.setPerspective(10, 8192, 768);
      ((ChaseCamera) this.overviewCamera).target = StageLoader.carNodes[0];
      ((ChaseCamera) this.overviewCamera).setTargetOffset(StageLoader.player.getHalfExtents());
      ((ChaseCamera) this.overviewCamera).setEyeOffset(new Vector3D(450, 130, 700));

      this.introCamera = new ChaseCamera(this.screenWidth, this.screenHeight);
      this.introCamera.setPerspective(10, 8192, 768);
      ((ChaseCamera) this.introCamera).target = StageLoader.carNodes[0];
      ((ChaseCamera) this.introCamera).setTargetOffset(StageLoader.player.getHalfExtents());
      ((ChaseCamera) this.introCamera).setEyeOffset(new Vector3D(350, 130, -200));
    }

    // Text indices follow cupLevel. For example, cupLevel 3 gives text 52 for the win banner and
    // 60 for the loss banner.
    if (StageLoader.stageType == 2) {
      this.banners = new Banner[2];
      this.banners[0] = new Banner(this.canvasGraphics, this.textTable, 50 + this.cupLevel - 1, 10, 30, this.screenWidth - 20, this.screenHeight, 0xffffff, 0x961c19);
      this.banners[1] = new Banner(this.canvasGraphics, this.textTable, 58 + this.cupLevel - 1, 10, 30, this.screenWidth - 20, this.screenHeight, 0xffffff, 0x961c19);
      for (int i = 0; i < this.banners.length; i++) {
        this.banners[i].activate(null);
      }
    }

    if (StageLoader.stageType == 1) {
      this.banners = new Banner[4];
      this.banners[0] = new Banner(this.canvasGraphics, this.textTable, 50 + this.cupLevel - 1, 10, 30, this.screenWidth - 20, this.screenHeight, 0xffffff, 0x961c19);
      this.banners[1] = new Banner(this.canvasGraphics, this.textTable, 58 + this.cupLevel - 1, 10, 30, this.screenWidth - 20, this.screenHeight, 0xffffff, 0x961c19);
      // Stage type 1 also gets banners 2 and 3 near the top of the screen, using fixed texts 49
      // and 66.
      this.banners[2] = new Banner(this.canvasGraphics, this.textTable, 49, 10, 10, this.screenWidth - 20, this.screenHeight, 0xffffff, 0x961c19);
      this.banners[3] = new Banner(this.canvasGraphics, this.textTable, 66, 10, 10, this.screenWidth - 20, this.screenHeight, 0xffffff, 0x961c19);
      for (int i = 0; i < this.banners.length; i++) {
        this.banners[i].activate(null);
      }
    }

    // Stage type 3 takes its banner texts from a fixed pair per cup level from 9 to 12. Other
    // levels leave both slots null.
    if (StageLoader.stageType == 3) {
      this.banners = new Banner[2];

      switch (this.cupLevel) {
        case 9:
          this.banners[0] = new Banner(this.canvasGraphics, this.textTable, 51, 10, 30, this.screenWidth - 20, this.screenHeight, 0xffffff, 0x961c19);
          this.banners[1] = new Banner(this.canvasGraphics, this.textTable, 59, 10, 30, this.screenWidth - 20, this.screenHeight, 0xffffff, 0x961c19);
          break;
        case 10:
          this.banners[0] = new Banner(this.canvasGraphics, this.textTable, 53, 10, 30, this.screenWidth - 20, this.screenHeight, 0xffffff, 0x961c19);
          this.banners[1] = new Banner(this.canvasGraphics, this.textTable, 61, 10, 30, this.screenWidth - 20, this.screenHeight, 0xffffff, 0x961c19);
          break;
        case 11:
          this.banners[0] = new Banner(this.canvasGraphics, this.textTable, 55, 10, 30, this.screenWidth - 20, this.screenHeight, 0xffffff, 0x961c19);
          this.banners[1] = new Banner(this.canvasGraphics, this.textTable, 63, 10, 30, this.screenWidth - 20, this.screenHeight, 0xffffff, 0x961c19);
          break;
        case 12:
          this.banners[0] = new Banner(this.canvasGraphics, this.textTable, 57, 10, 30, this.screenWidth - 20, this.screenHeight, 0xffffff, 0x961c19);
          this.banners[1] = new Banner(this.canvasGraphics, this.textTable, 65, 10, 30, this.screenWidth - 20, this.screenHeight, 0xffffff, 0x961c19);
          break;
        default:
          break;
      }
      for (int i = 0; i < this.banners.length; i++) {
        this.banners[i].activate(null);
      }
    }

    // Zero vectors, so the first render and the minimap have a defined position before the car is
    // read.
    this.playerPosition = new Vector3D(0, 0, 0);
    this.cameraPosition = new Vector3D(0, 0, 0);
    System.gc();
  }

  /**
   * Per-frame entry point. keys is a bitmask: 4 steers left, 0x20 steers right, 0x200 or 2
   * accelerates, 0x400 or 0x40 brakes, 0x100 is fire, 0x4000 quits, 0x2000 is next or pause, and
   * 0x1000 switches the camera.
   */
  public final void onEvent(int keys) {
    // The clocks advance even while paused, so the first frame after resuming gets a normal
    // frameDelta instead of the whole pause.
    this.previousTime = this.currentTime;
    this.currentTime = System.currentTimeMillis();
    this.frameDelta = this.currentTime - this.previousTime;

    if (!this.paused) {
      // Only unpaused time reaches the race clock. That freezes the course time while paused.
      this.elapsedTotal += this.frameDelta;

      // Rendering comes first, so the drawn frame shows the poses from the previous steps and the
      // finish checks see the last known position.
      renderScene();

      // fixed 50 ms simulation steps, at most 7 per frame
      int iter = Math.min(Math.max((int)(this.frameDelta + this.frameAccumulator) / 50, 1), 7);
      // Example: a 130 ms frame with an empty accumulator gives 2 steps and leaves 30. A following
      // 30 ms frame then gives 1 step and leaves 10.
      this.frameAccumulator += this.frameDelta - iter * 50L;

      for (int i = 0; i < iter; i++) {
        // Mask 0x1e00 covers all four driving bits, so steering, throttle and player physics act
        // only while driving.
        if ((keys & 4) != 0 && (this.stateFlags & 0x1e00) != 0) {
          StageLoader.player.steerLeft(50L);
        }
        if ((keys & 0x20) != 0 && (this.stateFlags & 0x1e00) != 0) {
          StageLoader.player.steerRight(50L);
        }
        // Accelerate takes priority: braking is applied only when no accelerate key is held.
        if (((keys & 0x200) != 0 || (keys & 2) != 0) && (this.stateFlags & 0x1e00) != 0) {
          StageLoader.player.accelerate(50L);
        } else if (((keys & 0x400) != 0 || (keys & 0x40) != 0) && (this.stateFlags & 0x1e00) != 0) {
          StageLoader.player.brake(50L);
        }
        // Traffic moves only in stage types 0 and 1. Each car steers using the camera x and z
        // shifted right by 12 bits.
        if ((this.stateFlags & 0x600) != 0) {
          for (int j = 0; j < StageLoader.traffic.length; j++) {
            StageLoader.traffic[j].steer(this.cameraPosition.x >> 12, this.cameraPosition.z >> 12);
          }
        }
        // Opponents step only in stage type 2, and their poses are recorded in updateCarPoses.
        if ((this.stateFlags & 0x800) != 0) {
          for (int j = 0; j < StageLoader.opponents.length; j++) {
            StageLoader.opponents[j].step();
          }
        }
        if ((this.stateFlags & 0x1e00) != 0) {
          StageLoader.player.update(50L);
          StageLoader.world.step(50L);
        }
        
        // Called once per step, so the view follows the car at the simulation rate rather than the
        // frame rate.
        this.activeCamera.update(0L);
        updateCarPoses();
      }

      // Soft keys are drawn over the rendered frame. Pause is shown while driving. After a finish
      // or during a replay, play is shown when the course state is 1 and retry otherwise. In the
      // overview, play is shown centred.
      if ((this.stateFlags & 0x1e00) != 0) {
        this.canvasGraphics.drawImage(this.softKeyImages[1], this.screenWidth - 20, this.screenHeight - 18, 0);
      } else if ((this.stateFlags & 0x38) != 0) {
        if (StageLoader.course.getState() == 1) {
          this.canvasGraphics.drawImage(this.softKeyImages[2], this.screenWidth - 20, this.screenHeight - 18, 0);
        } else {
          this.canvasGraphics.drawImage(this.softKeyImages[3], this.screenWidth - 20, this.screenHeight - 18, 0);
        }
      } else if ((this.stateFlags & 2) != 0) {
        this.canvasGraphics.drawImage(this.softKeyImages[2], (this.screenWidth >> 1) - 5, this.screenHeight - 18, 0);
      }
    } else {
      // Paused frames are not re-rendered; two bars slide in over the last drawn frame. Example:
      // with an offset of 100, the top bar height is negative and nothing is drawn. It reaches its
      // full 20 pixels once the offset halves to 0.
      if ((this.stateFlags & 0x1e00) != 0) {
        this.canvasGraphics.setColor(0x961c19);
        this.canvasGraphics.fillRect(0, 0, this.screenWidth, 20 - this.pauseSlideOffset);
        this.canvasGraphics.fillRect(0, this.screenHeight - 20 + this.pauseSlideOffset, this.screenWidth, 20);
        this.canvasGraphics.setColor(0xf5c501);
        this.canvasGraphics.drawLine(0, 20 - this.pauseSlideOffset, this.screenWidth, 20 - this.pauseSlideOffset);
        this.canvasGraphics.drawLine(0, this.screenHeight - 20 + this.pauseSlideOffset, this.screenWidth, this.screenHeight - 20 + this.pauseSlideOffset);
        this.canvasGraphics.drawImage(this.softKeyImages[2], this.screenWidth - 20, this.screenHeight - 18, 0);
        // The offset runs 100, 50, 25, 12, 6, 3, 1, 0 and then stays 0.
        this.pauseSlideOffset >>= 1;
      }
    }

    this.canvasGraphics.drawImage(this.softKeyImages[0], 10, this.screenHeight - 18, 0);

    // Fire leaves the overview for the countdown. In driving modes other than stage type 0, it
    // also fires a boost.
    if ((keys & 0x100) != 0) {
      if ((this.stateFlags & 2) != 0) {
        this.stateFlags = 4;
      }
      if ((this.stateFlags & 0x1c00) != 0) {
        StageLoader.player.startBoost();
      }
    }

    this.countdownTicks--;
    // The quit key bypasses every state check. Stage type 3 goes to the result screen with
    // menuState 4, and every other stage type goes to the main menu.
    if ((keys & 0x4000) != 0 && this.countdownTicks < 0) {
      if (StageLoader.stageType == 3) {
        ((GameMenuScreen) this.resultScreen).menuState = 4;
        this.engine.setScreen(this.resultScreen);
        return;
      } else {
        this.engine.setScreen(this.menuScreen);
        return;
      }
    } else if ((keys & 0x2000) != 0 && this.countdownTicks < 0) {
      // While driving, the next key toggles pause. After a finish or during a replay, it leaves
      // the race.
      if ((this.stateFlags & 0x1e00) != 0) {
        if (this.paused) {
          this.paused = false;
        } else {
          this.paused = true;
          this.pauseSlideOffset = 100;
        }
      }
      // Stage type 3 won (course state 1): a final marker is written, and the recording and course
      // time go to the result screen. Lost: the result screen gets no replay, and the car screen
      // opens with a pending selection. Other stage types go to the story screen on a win and to
      // the car screen otherwise.
      if ((this.stateFlags & 0x38) != 0) {
        if (StageLoader.stageType == 3) {
          if (StageLoader.course.getState() == 1) {
            this.recorders[0].writeMarker(StageLoader.player.fillPose(this.matrixBuffer));
            ((GameMenuScreen) this.resultScreen).setReplay(StageLoader.course.getTime(), this.recorders[0].toBytes());
            ((GameMenuScreen) this.resultScreen).menuState = 32;
            this.engine.setScreen(this.resultScreen);
            return;
          } else {
            ((GameMenuScreen) this.resultScreen).setReplay(-1L, null);
            ((GameMenuScreen) this.resultScreen).menuState = 4;
            ((CarSelectScreen2) this.carScreen).hasPendingSelection = true;
            this.engine.setScreen(this.carScreen);
            return;
          }
        } else {
          if (StageLoader.course.getState() == 1) {
            ((GameState) this.storyScreen).select(this.cupLevel, false);
            this.engine.setScreen(this.storyScreen);
            return;
          } else {
            ((CarSelectScreen2) this.carScreen).hasPendingSelection = false;
            this.engine.setScreen(this.carScreen);
            return;
          }
        }
      } else {
        // Reached while driving, in the overview or during the countdown. It restarts the key
        // cooldown, including after a pause toggle.
        this.countdownTicks = 10;
      }
    }

    // Switches only between the chase and bonnet cameras. Any other active camera is left as it
    // is, but the cooldown still restarts.
    if ((keys & 0x1000) != 0 && this.countdownTicks < 0) {
      if (this.activeCamera == this.chaseCamera) {
        this.activeCamera = this.bonnetCamera;
      } else if (this.activeCamera == this.bonnetCamera) {
        this.activeCamera = this.chaseCamera;
      }
      this.countdownTicks = 10;
    }
  }

  /**
   * Draws one frame and advances the phase machine. It runs the finish checks, draws the 3D pass
   * and then the HUD: race time, countdown, warning, minimap, checkpoints, boosts and banners. Any
   * exception is printed, and the frame is abandoned.
   */
  private void renderScene() {
    try {
      // The course is advanced only in driving modes of stage types 1 to 3. Stage type 0 therefore
      // never reaches a finish state.
      if ((this.stateFlags & 0x1c00) != 0) {
        StageLoader.course.advance(this.elapsedTotal, this.playerPosition.x, this.playerPosition.z);
        // Course states 2 and 3 switch to the loss phase 16, and state 1 switches to the win phase
        // 8. Each restarts phaseTimer for the banner.
        if (StageLoader.course.getState() == 2 || StageLoader.course.getState() == 3) {
          this.stateFlags = 16;
          this.phaseTimer = 4000L;
        }
        if (StageLoader.course.getState() == 1) {
          if ((this.stateFlags & 0xc00) != 0) {
            // Stars become at least cupLevel + 1. For example, winning cup 4 with 2 stars stored
            // gives 5.
            GameStorage.stars = (short) Math.max((short)(this.cupLevel + 1), GameStorage.stars);
            if ((this.stateFlags & 0x800) != 0) {
              // Stage type 2 stores the course time itself. Stage type 1 stores the Track duration
              // minus the course time.
              GameStorage.bestTimes[this.cupLevel - 1] = StageLoader.course.getTime();
            } else {
              GameStorage.bestTimes[this.cupLevel - 1] = ((Track) StageLoader.course).duration - StageLoader.course.getTime();
            }
          }
          this.stateFlags = 8;
          this.phaseTimer = 4000L;
        }
      }

      // Clears the whole canvas, because every frame is drawn in full.
      this.canvasGraphics.setColor(0x000000);
      this.canvasGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);

      if (this.activeCamera == this.bonnetCamera) {
        ((FollowCamera) this.bonnetCamera).setTransform(StageLoader.carNodes[0].transform);
      }

      // Orbits the car at height 300. Util3D.sin and cos take a 4096-unit circle and return
      // 4096-scaled values, so the radius is 512 and one orbit takes 8192 ms of race time.
      if (this.activeCamera == this.followCamera) {
        ((Camera2) this.followCamera).setPosition(this.playerPosition.x
          + (Util3D.sin((int)(this.elapsedTotal >> 1)) >> 3), 300, this.playerPosition.z
          + (Util3D.cos((int)(this.elapsedTotal >> 1)) >> 3));
        // The chase camera keeps updating while the orbit camera is shown.
        this.chaseCamera.update(0L);
      }

      this.renderer3d.bind(this.canvasGraphics);
      // These readings feed the minimap, the traffic steering and the next course.advance call.
      this.cameraPosition = this.activeCamera.getPosition(this.cameraPosition);
      this.playerPosition = StageLoader.carNodes[0].getTranslation(this.playerPosition);
      TrackScene.render(this.activeCamera, this.renderer3d, this.effect);
      this.renderer3d.flush();
      // The course is drawn in every state except the stage type 0 driving mode.
      if ((this.stateFlags & 0x200) == 0) {
        StageLoader.course.render(this.activeCamera, this.renderer3d, this.effect);
      }
      StageLoader.carGroup.render(this.activeCamera, this.renderer3d, this.effect);
      // The player model is hidden in the bonnet view, where the camera sits inside it.
      if (this.activeCamera != this.bonnetCamera) {
        StageLoader.player.render(this.activeCamera, this.renderer3d, this.effect);
      }

      this.renderer3d.flush();
      this.renderer3d.release(this.canvasGraphics);

      // In stage type 3 driving, the ghost's name and time from the result screen are shown when
      // both are set.
      if ((this.stateFlags & 0x1000) != 0) {
        this.canvasGraphics.setColor(0xf5c501);
        if (((GameMenuScreen) this.resultScreen).selectedName != null && ((GameMenuScreen) this.resultScreen).selectedTime != null) {
          this.canvasGraphics.drawString(((GameMenuScreen) this.resultScreen).selectedName, 10, this.screenHeight - 35, 0);
          this.canvasGraphics.drawString(((GameMenuScreen) this.resultScreen).selectedTime, this.screenWidth - 45, this.screenHeight - 35, 0);
        }
      }

      if ((this.stateFlags & 0x1c08) != 0) {
        // Example: a time of 83456 ms gives 1 minute, 23 seconds and 45 hundredths, drawn as
        // 1:23:45. Seconds and hundredths are zero-padded to two digits.
        int finalMinutes = (int) StageLoader.course.getTime() / 60000;
        int finalSeconds = (int) StageLoader.course.getTime() / 1000 - finalMinutes * 60;
        int finalCentiseconds = (int) StageLoader.course.getTime() / 10 - finalMinutes * 100 * 60 - 100 * finalSeconds;

        String timeStr = "" + finalMinutes;
        if (finalSeconds < 10) {
          timeStr += ":0" + finalSeconds;
        } else {
          timeStr += ":" + finalSeconds;
        }
        if (finalCentiseconds < 10) {
          timeStr += ":0" + finalCentiseconds;
        } else {
          timeStr += ":" + finalCentiseconds;
        }

        this.canvasGraphics.setColor(0xf5c501);
        this.canvasGraphics.drawString(timeStr, this.screenWidth - 45, 5, 0);
      }

      // The countdown pins the chase camera. Once phaseTimer drops to 0 or below, the driving bit
      // for StageLoader.stageType replaces the countdown flag.
      if ((this.stateFlags & 4) != 0) {
        this.activeCamera = this.chaseCamera;
        this.phaseTimer -= this.frameDelta;
        if (this.phaseTimer > 3000L) {
          this.canvasGraphics.drawImage(this.countdownImages[3], this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.phaseTimer > 2000L) {
          this.canvasGraphics.drawImage(this.countdownImages[2], this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.phaseTimer > 1000L) {
          this.canvasGraphics.drawImage(this.countdownImages[1], this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.phaseTimer > 0L) {
          this.canvasGraphics.drawImage(this.countdownImages[0], this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else {
          switch (StageLoader.stageType) {
            case 0:
              this.stateFlags = 512;
              break;
            case 1:
              this.stateFlags = 1024;
              break;
            case 2:
              this.stateFlags = 2048;
              break;
            case 3:
              this.stateFlags = 4096;
              break;
            default:
              break;
          }
        }
      }

      // For stage type 2 off the route, the timer swings between 400 and -400. The warning shows
      // only while it is below zero, which gives 400 ms off and 400 ms on.
      if ((this.stateFlags & 0x800) != 0 && !StageLoader.player.onRoute) {
        this.phaseTimer -= this.frameDelta;
        if (this.phaseTimer < 0L) {
          this.canvasGraphics.drawImage(this.oneWayImage, this.screenWidth / 2, this.screenHeight / 3, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (this.phaseTimer < -400L) {
          this.phaseTimer = 400L;
        }
      }

      if ((this.stateFlags & 0x1e00) != 0) {
        int cityMapX;
        int cityMapY;

        // Maps world x and z to map pixels with a fixed scale and an offset of 2048, clamped at
        // zero. Example: x = 0 gives 2048 × 0.0021972656 = 4.5, which becomes 4.
        cityMapX = (int) Math.max((this.playerPosition.x + 2048f) * 0.0021972656f, 0f);
        cityMapY = (int) Math.max((this.playerPosition.z + 2048f) * 0.0021972656f, 0f);

        // Copies a 54 × 54 window of the city map to the top-left corner (anchor 20 is TOP |
        // LEFT). The 4-pixel square at 25, 25 marks the car.
        this.canvasGraphics.drawRegion(this.cityMapImage, cityMapX, cityMapY, 54, 54, 0, 0, 0, 20);
        this.canvasGraphics.setColor(0xf5c501);
        this.canvasGraphics.drawRect(0, 0, 54, 54);
        this.canvasGraphics.fillRect(25, 25, 4, 4);

        if ((this.stateFlags & 0x1c00) != 0) {
          // Course points are red, except in stage type 1 when exactly one remains, which is drawn
          // blue.
          if ((this.stateFlags & 0x400) != 0) {
            if (StageLoader.course.getCount() == 1) {
              this.canvasGraphics.setColor(0, 0, 255);
            } else {
              this.canvasGraphics.setColor(255, 0, 0);
            }
          } else {
            this.canvasGraphics.setColor(255, 0, 0);
          }

          // Positions come in x, y, z triples. Example: a point at the car's own x = 0 gives
          // cityMapX = 4 and indX = -4 + 29 + 0 = 25, which is the car marker.
          for (int i = 0; i < StageLoader.course.getPositions().length / 3; i++) {
            int indX = -cityMapX + 29 + (int)(StageLoader.course.getPositions()[3 * i] * 0.0021972656f);
            int indY = -cityMapY + 29 + (int)(StageLoader.course.getPositions()[3 * i + 2] * 0.0021972656f);

            // Points off the map become an arrow on the nearest edge, or a corner triangle when
            // off on both axes. Only points inside the map get a square.
            if (indX < 0 && indY >= 0 && indY <= 54) {
              this.canvasGraphics.fillTriangle(0, indY, 6, indY - 4, 6, indY + 4);
            } else if (indY < 0 && indX >= 0 && indX <= 54) {
              this.canvasGraphics.fillTriangle(indX, 0, indX - 4, 6, indX + 4, 6);
            } else if (indX > 54 && indY >= 0 && indY <= 54) {
              this.canvasGraphics.fillTriangle(54, indY, 48, indY - 4, 48, indY + 4);
            } else if (indY > 54 && indX >= 0 && indX <= 54) {
              this.canvasGraphics.fillTriangle(indX, 54, indX - 4, 48, indX + 4, 48);
            } else if (indX < 0 && indY < 0) {
              this.canvasGraphics.fillTriangle(0, 0, 0, 6, 6, 0);
            } else if (indX > 54 && indY < 0) {
              this.canvasGraphics.fillTriangle(48, 0, 54, 0, 54, 6);
            } else if (indX < 0 && indY > 54) {
              this.canvasGraphics.fillTriangle(0, 54, 0, 48, 6, 54);
            } else if (indX > 54 && indY > 54) {
              this.canvasGraphics.fillTriangle(54, 54, 48, 54, 54, 48);
            } else {
              this.canvasGraphics.fillRect(indX, indY, 4, 4);
            }
          }
        }

        // One bottle icon per pending boost, placed 15 pixels apart leftward from the right edge.
        for (int i = 1; i < StageLoader.player.getPendingBoosts() + 1; i++) {
          this.canvasGraphics.drawImage(this.nitroImage, this.screenWidth - 15 * i, 20, 0);
        }
      }

      // Stage type 1 shows one checkpoint icon per course count, placed 23 pixels apart.
      if ((this.stateFlags & 0x400) != 0) {
        for (int i = 1; i < StageLoader.course.getCount() + 1; i++) {
          this.canvasGraphics.drawImage(this.checkpointImage, this.screenWidth - 23 * i, this.screenHeight - 40, 0);
        }
        if (((Track) StageLoader.course).highlighted) {
          this.banners[2].draw();
        }
      }

      // Win phase: the orbit camera with banner 0 for 4000 ms. Stage types 2 and 3 then rewind all
      // recorders and start the replay from the start camera. Other types stay here with the
      // banner gone.
      if ((this.stateFlags & 8) != 0) {
        this.activeCamera = this.followCamera;
        this.phaseTimer -= this.frameDelta;
        if (this.phaseTimer > 0L) {
          this.banners[0].draw();
        } else {
          if (StageLoader.stageType == 2 || StageLoader.stageType == 3) {
            for (int i = 0; i < this.recorders.length; i++) {
              this.recorders[i].rewind();
            }
            this.stateFlags = 32;
            this.activeCamera = this.startCamera;
            this.phaseTimer = 4000L;
          }
        }
      } else if ((this.stateFlags & 0x10) != 0) {
        // Loss phase, run the same way. Banner 3 is shown for course state 3 and banner 1
        // otherwise.
        this.activeCamera = this.followCamera;
        this.phaseTimer -= this.frameDelta;
        if (this.phaseTimer > 0L) {
          if (StageLoader.course.getState() == 3) {
            this.banners[3].draw();
          } else {
            this.banners[1].draw();
          }
        } else {
          if (StageLoader.stageType == 2 || StageLoader.stageType == 3) {
            for (int i = 0; i < this.recorders.length; i++) {
              this.recorders[i].rewind();
            }
            this.stateFlags = 32;
            this.activeCamera = this.startCamera;
            this.phaseTimer = 4000L;
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs once per fixed step. It records poses while driving in stage types 2 and 3 and applies
   * played-back poses to car nodes. In the replay state, it also cycles the four replay cameras.
   */
  private void updateCarPoses() {
    if ((this.stateFlags & 0x1000) != 0) {
      // Records the player every step. If the ghost recorder has data, its interpolated pose is
      // applied to carNodes[1].
      this.recorders[0].writeRotation(StageLoader.player.fillPose(this.matrixBuffer));
      if (this.recorders[1].hasData()) {
        this.matrixBuffer = this.recorders[1].interpolate(this.matrixBuffer);
        // Entry 10 at -1000 means the ghost ran out of poses, so the ghost car keeps its last
        // transform.
        if (this.matrixBuffer[10] != -1000f) {
          // Rotation entries are scaled by 4096 into fixed point. Example: 0.5 becomes 2048. The
          // three translation entries are truncated to int without scaling.
          this.carMatrix.m00 = (int)(this.matrixBuffer[0] * 4096f);
          this.carMatrix.m10 = (int)(this.matrixBuffer[1] * 4096f);
          this.carMatrix.m20 = (int)(this.matrixBuffer[2] * 4096f);
          this.carMatrix.m01 = (int)(this.matrixBuffer[3] * 4096f);
          this.carMatrix.m11 = (int)(this.matrixBuffer[4] * 4096f);
          this.carMatrix.m21 = (int)(this.matrixBuffer[5] * 4096f);
          this.carMatrix.m02 = (int)(this.matrixBuffer[6] * 4096f);
          this.carMatrix.m12 = (int)(this.matrixBuffer[7] * 4096f);
          this.carMatrix.m22 = (int)(this.matrixBuffer[8] * 4096f);
          this.carMatrix.m03 = (int) this.matrixBuffer[9];
          this.carMatrix.m13 = (int) this.matrixBuffer[10];
          this.carMatrix.m23 = (int) this.matrixBuffer[11];
          StageLoader.carNodes[1].setTransformFrom(this.carMatrix);
        }
      }
    }

    // Stage type 2 records the player in recorder 0 and each opponent i in recorder i + 1, all
    // from the same shared buffer.
    if ((this.stateFlags & 0x800) != 0) {
      this.recorders[0].writeRotation(StageLoader.player.fillPose(this.matrixBuffer));
      for (int i = 0; i < StageLoader.opponents.length; i++) {
        this.recorders[i + 1].writeRotation(StageLoader.opponents[i].fillPose(this.matrixBuffer));
      }
    }

    // Replay playback. Stage type 3 plays one recorder per car node, and other stage types play
    // one recorder per car, the player first.
    if ((this.stateFlags & 0x20) != 0) {
      if (StageLoader.stageType == 3) {
        for (int i = 0; i < StageLoader.carNodes.length; i++) {
          // When the player's recorder hits the end marker, every recorder is rewound and the
          // player is read again, so the replay loops with all cars in step.
          this.matrixBuffer = this.recorders[i].interpolate(this.matrixBuffer);
          if (i == 0 && this.matrixBuffer[10] == -1000f) {
            for (int j = 0; j < StageLoader.carNodes.length; j++) {
              this.recorders[j].rewind();
            }
            this.matrixBuffer = this.recorders[i].interpolate(this.matrixBuffer);
          }
          if (this.matrixBuffer[10] != -1000f) {
            this.carMatrix.m00 = (int)(this.matrixBuffer[0] * 4096f);
            this.carMatrix.m10 = (int)(this.matrixBuffer[1] * 4096f);
            this.carMatrix.m20 = (int)(this.matrixBuffer[2] * 4096f);
            this.carMatrix.m01 = (int)(this.matrixBuffer[3] * 4096f);
            this.carMatrix.m11 = (int)(this.matrixBuffer[4] * 4096f);
            this.carMatrix.m21 = (int)(this.matrixBuffer[5] * 4096f);
            this.carMatrix.m02 = (int)(this.matrixBuffer[6] * 4096f);
            this.carMatrix.m12 = (int)(this.matrixBuffer[7] * 4096f);
            this.carMatrix.m22 = (int)(this.matrixBuffer[8] * 4096f);
            this.carMatrix.m03 = (int) this.matrixBuffer[9];
            this.carMatrix.m13 = (int) this.matrixBuffer[10];
            this.carMatrix.m23 = (int) this.matrixBuffer[11];
            StageLoader.carNodes[i].setTransformFrom(this.carMatrix);
          }
        }

        // Every 4000 ms the view steps through start, track, overview and intro. The track camera
        // sits at the car position rounded to a multiple of 4096, plus 512. Example: x = 5000
        // gives (7048 >> 12) << 12 = 4096, then 4608.
        this.phaseTimer -= this.frameDelta;
        if (this.phaseTimer < 0L) {
          this.phaseTimer = 4000L;
          if (this.activeCamera == this.startCamera) {
            this.activeCamera = this.trackCamera;
          } else if (this.activeCamera == this.trackCamera) {
            this.activeCamera = this.overviewCamera;
          } else if (this.activeCamera == this.overviewCamera) {
            this.activeCamera = this.introCamera;
          } else if (this.activeCamera == this.introCamera) {
            this.activeCamera = this.startCamera;
          }
        }

        ((Camera2) this.trackCamera).setPosition((this.playerPosition.x + 2048 >> 12 << 12) + 512, 300, (this.playerPosition.z + 2048 >> 12 << 12) + 512);
        this.startCamera.update(0L);
        this.overviewCamera.update(0L);
        this.introCamera.update(0L);
        return;

      } else {
        // Same playback for the other stage types, with one recorder per car: opponents plus the
        // player.
        for (int i = 0; i < StageLoader.opponents.length + 1; i++) {
          this.matrixBuffer = this.recorders[i].interpolate(this.matrixBuffer);
          // Rewinding on the player's end marker keeps the opponents aligned with the player when
          // the replay restarts.
          if (i == 0 && this.matrixBuffer[10] == -1000f) {
            for (int j = 0; j < StageLoader.opponents.length + 1; j++) {
              this.recorders[j].rewind();
            }
            this.matrixBuffer = this.recorders[i].interpolate(this.matrixBuffer);
          }
          if (this.matrixBuffer[10] != -1000f) {
            this.carMatrix.m00 = (int)(this.matrixBuffer[0] * 4096f);
            this.carMatrix.m10 = (int)(this.matrixBuffer[1] * 4096f);
            this.carMatrix.m20 = (int)(this.matrixBuffer[2] * 4096f);
            this.carMatrix.m01 = (int)(this.matrixBuffer[3] * 4096f);
            this.carMatrix.m11 = (int)(this.matrixBuffer[4] * 4096f);
            this.carMatrix.m21 = (int)(this.matrixBuffer[5] * 4096f);
            this.carMatrix.m02 = (int)(this.matrixBuffer[6] * 4096f);
            this.carMatrix.m12 = (int)(this.matrixBuffer[7] * 4096f);
            this.carMatrix.m22 = (int)(this.matrixBuffer[8] * 4096f);
            this.carMatrix.m03 = (int) this.matrixBuffer[9];
            this.carMatrix.m13 = (int) this.matrixBuffer[10];
            this.carMatrix.m23 = (int) this.matrixBuffer[11];
            StageLoader.carNodes[i].setTransformFrom(this.carMatrix);
          }
        }

        this.phaseTimer -= this.frameDelta;
        if (this.phaseTimer < 0L) {
          this.phaseTimer = 4000L;
          if (this.activeCamera == this.startCamera) {
            this.activeCamera = this.trackCamera;
          } else if (this.activeCamera == this.trackCamera) {
            this.activeCamera = this.overviewCamera;
          } else if (this.activeCamera == this.overviewCamera) {
            this.activeCamera = this.introCamera;
          } else if (this.activeCamera == this.introCamera) {
            this.activeCamera = this.startCamera;
          }
        }
        ((Camera2) this.trackCamera).setPosition((this.playerPosition.x + 2048 >> 12 << 12) + 512, 300, (this.playerPosition.z + 2048 >> 12 << 12) + 512);

        this.startCamera.update(0L);
        this.overviewCamera.update(0L);
        this.introCamera.update(0L);
      }
    }
  }
}
