/*
 * Loads and draws the fixed parts of the race scene: a skybox, the track model and the tile map.
 * The constructor stores everything in static fields, so the most recent instance feeds the static
 * render. It must run before render and before anything reads sceneRenderer. Any load failure is
 * rethrown as a RuntimeException carrying the exception's toString text.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

public final class TrackScene {

    public TrackScene(TileMap tileMap, Texture track[]) {
        sceneRenderer = tileMap;
        textures = track;
        try {
            Figure model = new Figure(ResourceLoader.loadBytes("/data/skybox.mbac"));
            skyTexture = new Texture(ResourceLoader.loadBytes("/data/back_ground.bmp"), true);
            model.setTexture(skyTexture);
            skyActor = new FixedFigureNode(model);
            model = new Figure(ResourceLoader.loadBytes("/data/bahn.mbac"));
            // track needs at least two entries, because index 1 textures the track model.
            model.setTexture(track[1]);
            trackActors = new SceneNode[3];
            // Three nodes share one model and differ only in the float passed. They are chained
            // with addChild, and the node it returns is kept as the root in trackActors[0].
            trackActors[0] = new AnimatedFigure(model, 1000, 0.0F);
            trackActors[1] = new AnimatedFigure(model, 1000, 0.036F);
            trackActors[2] = new AnimatedFigure(model, 1000, 0.072F);
            trackActors[0] = trackActors[0].addChild(trackActors[1]);
            trackActors[0] = trackActors[0].addChild(trackActors[2]);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static final void render(Camera camera, Graphics3D g3d, Effect3D f3d) {
        skyActor.render(camera, g3d, f3d);
        // The sky is flushed on its own before the track and tile map are drawn.
        g3d.flush();
        trackActors[0].update(0L);
        trackActors[0].render(camera, g3d, f3d);
        sceneRenderer.render(camera, g3d, f3d);
    }
    public static TileMap sceneRenderer;
    public static Texture textures[];
    private static SceneNode skyActor;
    private static Texture skyTexture;
    private static SceneNode trackActors[];
}
