/*
 * Scene node whose render and update do nothing, so it draws no geometry and keeps no state.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;

public final class NoOpActor extends SceneNode {

    public NoOpActor() {
    }

    public final void render(Camera camera, Graphics3D graphics3d, Effect3D effect) {
    }

    public final void update(long delta) {
    }
}
