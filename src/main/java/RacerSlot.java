/*
 * Sets up and drives one scripted race scene. It holds a title banner, an optional portrait, a
 * camera chosen by cameraSetup, and a set of cars. Each car is a textured figure moved by a
 * PathFollower registered in one shared ParticleWorld. The constructor reads
 * TrackScene.sceneRenderer, so a TrackScene must already exist. render advances the simulation in
 * fixed 50 ms steps, updates the camera after each step, then draws the track scene and the cars.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Image;

public final class RacerSlot {
    
    private final GameState state;
    public RacerSlot(GameState state, int title, int index, int cameraSetup[], int carTypes[], int paths[][], Texture texture[], int portraitIndex) {
        this.state = state;
        view = null;
        // Counts the steps in which an OrbitCamera keeps sinking by one unit in render, 200 steps
        // in all.
        countdown = 200;
        hud = null;
        portrait = null;
        slot = 0;
        figures = null;
        actors = null;
        bodies = null;
        world = null;
        try {
            // Indices 0 to 3 pick a portrait image. Index 4 and any other value leave portrait
            // null, and a failed load leaves it null the same way.
            switch(portraitIndex) {
            case 0:
                portrait = ResourceLoader.loadImage("/data/typ_helge.png");
                break;

            case 1:
                portrait = ResourceLoader.loadImage("/data/typ_joe.png");
                break;

            case 2:
                portrait = ResourceLoader.loadImage("/data/typ_kumpel.png");
                break;

            case 3:
                portrait = ResourceLoader.loadImage("/data/typ_tankwart.png");
                break;

            case 4:
                portrait = null;
                // fall through

            default:
                break;
            }
        }
        catch(Exception exception) { }
        // The banner sits 10 pixels in from the left and top and is 20 pixels narrower than the
        // screen, leaving 10 on each side. It is activated at once, without a queue.
        hud = new Banner(GameState.getGraphics(this.state), GameState.getTextTable(this.state), title, 10, 10, GameState.getScreenWidth(this.state) - 20, GameState.getScreenHeight(this.state), 0xffffff, 0x961c19);
        slot = index;
        hud.activate(null);
        
        // cameraSetup[0] selects the camera and must be 0 to 3 so that view is set before setFov.
        // For 0 and 1, entries 1 to 3 give the position. OrbitCamera also takes pitch and yaw from
        // entries 4 and 5, with roll 0.
        switch(cameraSetup[0]) {
        case 0:
            view = new OrbitCamera(GameState.getScreenWidth(this.state), GameState.getScreenHeight(this.state));
            ((OrbitCamera)view).setPosition(cameraSetup[1], cameraSetup[2], cameraSetup[3]);
            ((OrbitCamera)view).setAngles(cameraSetup[4], cameraSetup[5], 0);
            break;

        case 1:
            view = new Camera2(GameState.getScreenWidth(this.state), GameState.getScreenHeight(this.state));
            ((Camera2)view).setPosition(cameraSetup[1], cameraSetup[2], cameraSetup[3]);
            break;

        case 2:
        case 3:
            // Cases 2 and 3 share a ChaseCamera and differ only in the eye offset, which is set
            // after the cars load.
            view = new ChaseCamera(GameState.getScreenWidth(this.state), GameState.getScreenHeight(this.state));
            break;
        }
        // Applies a 768-unit field of view whichever camera was chosen.
        view.setFov(768);
        // When carTypes is null, no cars, bodies or world are created, and render then only steps
        // the camera and draws the track.
        if(carTypes != null) {
            figures = new Figure[carTypes.length];
            actors = new SceneNode[carTypes.length];
            bodies = new PathFollower[carTypes.length];
            world = new ParticleWorld();
            int i = 0;
            try {
                // The try wraps the whole loop, so a load failure at car i stops the loop there
                // and leaves the later entries null. An unknown type also leaves its entries null.
                for(; i < carTypes.length; i++)
                    switch(carTypes[i]) {
                    // Types 0 to 3 take the whole texture array. The three PathFollower dimensions
                    // are fixed per model and are reused when type 6 picks the same model.
                    case 0:
                        figures[i] = new Figure(ResourceLoader.loadBytes("/data/CHALLENGER.mbac"));
                        figures[i].setTexture(texture);
                        actors[i] = new FigureNode(figures[i], 1000);
                        bodies[i] = new PathFollower(193.424F, 129.696F, 481.445F, 0.0F, 0.0F, 0.0F, actors[i], TrackScene.sceneRenderer, paths[i]);
                        bodies[i].simulate(world);
                        break;

                    case 1:
                        figures[i] = new Figure(ResourceLoader.loadBytes("/data/CHARGER.mbac"));
                        figures[i].setTexture(texture);
                        actors[i] = new FigureNode(figures[i], 1000);
                        bodies[i] = new PathFollower(149.281F, 111.912F, 402.111F, 0.0F, 0.0F, 0.0F, actors[i], TrackScene.sceneRenderer, paths[i]);
                        bodies[i].simulate(world);
                        break;

                    case 2:
                        figures[i] = new Figure(ResourceLoader.loadBytes("/data/CORVETTE.mbac"));
                        figures[i].setTexture(texture);
                        actors[i] = new FigureNode(figures[i], 1000);
                        bodies[i] = new PathFollower(160.739F, 106.912F, 400.678F, 0.0F, 0.0F, 0.0F, actors[i], TrackScene.sceneRenderer, paths[i]);
                        bodies[i].simulate(world);
                        break;

                    case 3:
                        figures[i] = new Figure(ResourceLoader.loadBytes("/data/VAN.mbac"));
                        figures[i].setTexture(texture);
                        actors[i] = new FigureNode(figures[i], 1000);
                        bodies[i] = new PathFollower(160.392F, 161.809F, 418.087F, 0.0F, 0.0F, 0.0F, actors[i], TrackScene.sceneRenderer, paths[i]);
                        bodies[i].simulate(world);
                        break;

                    case 4:
                        figures[i] = new Figure(ResourceLoader.loadBytes("/data/GRANADA.mbac"));
                        figures[i].setTexture(texture[0]);
                        actors[i] = new FigureNode(figures[i], 1000);
                        bodies[i] = new PathFollower(157.416F, 117.976F, 391.462F, 0.0F, 0.0F, 0.0F, actors[i], TrackScene.sceneRenderer, paths[i]);
                        bodies[i].simulate(world);
                        break;

                    case 5:
                        figures[i] = new Figure(ResourceLoader.loadBytes("/data/POLICE.mbac"));
                        figures[i].setTexture(texture[0]);
                        // Passed with texture[0] to ShadowFigure, which type 5 uses in place of
                        // FigureNode.
                        int shadow[] = {
                            0, 76, 27, 103, 0x21, 224, 64, 255
                        };
                        actors[i] = new ShadowFigure(figures[i], texture[0], shadow, 1000);
                        bodies[i] = new PathFollower(144.502F, 133.829F, 377.272F, 0.0F, 0.0F, 0.0F, actors[i], TrackScene.sceneRenderer, paths[i]);
                        bodies[i].simulate(world);
                        break;

                    case 6:
                        // Type 6 uses the player's chosen car and texture from GameState. Choice 3
                        // loads DRIVE_VAN but with VAN's dimensions, and any choice outside 0 to 3
                        // adds no car.
                        switch(GameState.selectedCar) {
                        case 0:
                            figures[i] = new Figure(ResourceLoader.loadBytes("/data/CHALLENGER.mbac"));
                            figures[i].setTexture(GameState.selectedCarTexture);
                            actors[i] = new FigureNode(figures[i], 1000);
                            bodies[i] = new PathFollower(193.424F, 129.696F, 481.445F, 0.0F, 0.0F, 0.0F, actors[i], TrackScene.sceneRenderer, paths[i]);
                            bodies[i].simulate(world);
                            break;

                        case 1:
                            figures[i] = new Figure(ResourceLoader.loadBytes("/data/CHARGER.mbac"));
                            figures[i].setTexture(GameState.selectedCarTexture);
                            actors[i] = new FigureNode(figures[i], 1000);
                            bodies[i] = new PathFollower(149.281F, 111.912F, 402.111F, 0.0F, 0.0F, 0.0F, actors[i], TrackScene.sceneRenderer, paths[i]);
                            bodies[i].simulate(world);
                            break;

                        case 2:
                            figures[i] = new Figure(ResourceLoader.loadBytes("/data/CORVETTE.mbac"));
                            figures[i].setTexture(GameState.selectedCarTexture);
                            actors[i] = new FigureNode(figures[i], 1000);
                            bodies[i] = new PathFollower(160.739F, 106.912F, 400.678F, 0.0F, 0.0F, 0.0F, actors[i], TrackScene.sceneRenderer, paths[i]);
                            bodies[i].simulate(world);
                            break;

                        case 3:
                            figures[i] = new Figure(ResourceLoader.loadBytes("/data/DRIVE_VAN.mbac"));
                            figures[i].setTexture(GameState.selectedCarTexture);
                            actors[i] = new FigureNode(figures[i], 1000);
                            bodies[i] = new PathFollower(160.392F, 161.809F, 418.087F, 0.0F, 0.0F, 0.0F, actors[i], TrackScene.sceneRenderer, paths[i]);
                            bodies[i].simulate(world);
                            break;
                        }
                        break;
                    }

            }
            catch(Exception e) { }
            // Camera2 and ChaseCamera track actors[0], so the first car drives the camera, and at
            // least one car must have loaded.
            switch(cameraSetup[0]) {
            case 1:
                ((Camera2)view).target = actors[0];
                ((Camera2)view).setOffset(bodies[0].getHalfExtents());
                break;

            case 2:
            {
                ((ChaseCamera)view).target = actors[0];
                ((ChaseCamera)view).setTargetOffset(bodies[0].getHalfExtents());
                // Worked example: if getHalfExtents returned (80, 60, 200), the eye offset here
                // would be (380, 160, 950).
                Vector3D eyeOffset = bodies[0].getHalfExtents();
                eyeOffset.z += 750;
                eyeOffset.x += 300;
                eyeOffset.y += 100;
                ((ChaseCamera)view).setEyeOffset(eyeOffset);
                break;
            }

            case 3:
            {
                ((ChaseCamera)view).target = actors[0];
                ((ChaseCamera)view).setTargetOffset(bodies[0].getHalfExtents());
                Vector3D eyeOffset = bodies[0].getHalfExtents();
                // Case 3 differs only in z. With the same (80, 60, 200), the eye offset would be
                // (380, 160, -50).
                eyeOffset.z -= 250;
                eyeOffset.x += 300;
                eyeOffset.y += 100;
                ((ChaseCamera)view).setEyeOffset(eyeOffset);
                break;
            }
            }
            // The world receives the track tile map and is reset only after every body has
            // registered through simulate. Only then does each body get placeAtStart with zero
            // arguments.
            world.tileMap = TrackScene.sceneRenderer;
            world.resetParticles();
            for(int j = 0; j < bodies.length; j++)
                bodies[j].placeAtStart(0, 0, 0);

        }
    }

    /**
     * Calls dispose on each car figure, so it belongs after the last render of this slot.
     */
    public final void dispose() {
        if(figures != null) {
            for(int i = 0; i < figures.length; i++)
                figures[i].dispose();

        }
    }

    private Camera view;
    private int countdown;
    public Banner hud;
    public Image portrait;
    public int slot;
    private Figure figures[];
    private SceneNode actors[];
    private PathFollower bodies[];
    private ParticleWorld world;

    public final void render(Graphics3D g3D, Effect3D effect3D) {
        // The number of steps is (pending + elapsed) / 50, clamped to 1..7. A sum of 175 gives 3
        // steps, a sum of 20 still gives 1, and 500 is capped at 7. The pending time then loses n
        // × 50 ms.
        int n = Math.min(Math.max((int)(GameState.getPendingTime(this.state) + GameState.getElapsedTime(this.state)) / 50, 1), 7);
        GameState.setPendingTime(this.state, GameState.getPendingTime(state) - n * 50);
        // In each step the bodies move before the world advances by 50 ms, and the camera updates
        // last so it uses this step's positions.
        for(int i = 0; i < n; i++) {
            if(bodies != null) {
                for(int j = 0; j < bodies.length; j++)
                    bodies[j].step();

                world.step(50L);
            }
            if((view instanceof OrbitCamera) && countdown > 0) {
                ((OrbitCamera)view).translate(0, -1, 0);
                countdown--;
            }
            view.update(0L);
        }

        // Sky, track and tile map are sent and flushed before the cars render with the same
        // camera.
        TrackScene.render(view, g3D, effect3D);
        g3D.flush();
        if(actors != null) {
            for(int k = 0; k < actors.length; k++)
                actors[k].render(view, g3D, effect3D);

        }
    }

    
}
