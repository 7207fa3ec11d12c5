import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

/**
 * A leaf that draws a Figure at its transform combined with the camera's,
 * skipped when the camera reports it out of view.
 */
public final class FigureNode extends SceneNode {
    private Figure figure;
    /** Shared scratch transform. */
    private static AffineTrans scratch;
    private int cullRadius;

    public FigureNode(Figure figure, int cullRadius) {
        /*
         * initializing figure
         */
        this.figure = figure;
        this.cullRadius = cullRadius;

        if (scratch == null)
            scratch = new AffineTrans();
        scratch.setIdentity();
    }

    public final void render(Camera view, Graphics3D g, Effect3D fx) {
        // The translation column of the combined transform is the node's position in view space,
        // which is what the visibility test receives.
        scratch.mul(view.view, transform);
        view.layout.setAffineTrans(scratch);

        if (view.isInView(scratch.m03, scratch.m13,
            scratch.m23, cullRadius)) {
            g.renderFigure(
                figure, 0, 0, view.layout, fx);
        }

        // The parent is rendered even when this figure is culled, so the rest of the chain still
        // draws.
        parent.render(view, g, fx);
    }

    public final void update(long elapsedTime) {
        parent.update(elapsedTime);
    }

    public final void setTextures(Texture[] texture) {
        figure.setTexture(texture);
    }
}
