/*
 * Draws a Figure turned by the camera's rotation but with its translation zeroed, so it stays
 * fixed relative to the viewer. It then passes rendering and update on to the parent node.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;

/**
 * A leaf that draws a Figure with the camera's rotation but without its
 * translation.
 */
public final class FixedFigureNode extends SceneNode {
    /**
     * One scratch transform is shared by every instance, and render overwrites it on each call.
     */
    private static AffineTrans scratch;

    private Figure figure;

    public FixedFigureNode(Figure figure) {
        this.figure = figure;

        if (scratch == null)
            scratch = new AffineTrans();
        scratch.setIdentity();
    }

    public final void render(Camera view, Graphics3D g, Effect3D fx) {
        scratch.set(view.view);
        scratch.m03 = scratch.m13 = scratch.m23 = 0;
        view.layout.setAffineTrans(scratch);
        g.drawFigure(figure, 0, 0, view.layout, fx);
        parent.render(view, g, fx);
    }

    public final void update(long elapsedTime) {
        parent.update(elapsedTime);
    }
}
