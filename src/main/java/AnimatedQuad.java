/*
 * Scene node that draws four textured quads, 16 vertices, whose texture coordinates scroll over
 * time, then passes render and update calls on to its parent node. All instances share one static
 * transform and one UV table, so one advanceAnimation call moves the texture on every instance.
 * Each render combines the camera view with the node's own transform, skips drawing when the
 * result falls outside the camera's view for the given radius, and continues to the parent either
 * way.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

public final class AnimatedQuad extends SceneNode {
	private static final int[] VERTICES = {439, 300, -465, 439, 300, -233, 439, 0, -233, 439, 0, -465, 439, 300, -233, 439, 300, 0, 439, 0, 0, 439, 0, -233, 439, 300, 0, 439, 300, 233, 439, 0, 233, 439, 0, 0, 439, 300, 233, 439, 300, 465, 439, 0, 465, 439, 0, 233};
/**
 * Sixteen (u, v) pairs, one per vertex; the even indices are the U values that advanceAnimation
 * rewrites.
 */
private static int[] UV_DATA = { 191, 1, 129, 1, 129, 63, 191, 63, 191, 1, 129, 1, 129, 63, 191, 63, 191, 1, 129, 1, 129, 63, 191, 63, 191, 1, 129, 1, 129, 63, 191, 63 };
	private static final int[] ZERO_ARRAY = { 0 };
	private Texture texture;
	/**
	 * Shared scroll offset, stepping 0, 4, 8 and so on up to 28, then back to 0.
	 */
	private static int animPhase = 0;
	/**
	 * One transform reused by every instance; it is created by the first constructor and reset to
	 * identity by each later one.
	 */
	private static AffineTrans sharedTransform;
	private int cullRadius;

	public AnimatedQuad(Texture texture, int cullRadius) {
		this.texture = texture;
		this.cullRadius = cullRadius;
		if (sharedTransform == null) {
			sharedTransform = new AffineTrans();
		}

		sharedTransform.setIdentity();
	}

	@Override
	public final void render(Camera camera, Graphics3D graphics3d, Effect3D effect3d) {
		// The translation column of view times node transform gives the camera-space centre used
		// for culling.
		sharedTransform.mul(camera.view, super.transform);
		camera.layout.setAffineTrans(sharedTransform);
		if (camera.isInView(sharedTransform.m03, sharedTransform.m13, sharedTransform.m23, this.cullRadius)) {
			graphics3d.renderPrimitives(this.texture, 0, 0, camera.layout, effect3d, 67121216, 4, VERTICES,
					ZERO_ARRAY, UV_DATA, ZERO_ARRAY);
		}

		// Called whether or not the quads were drawn, so the rest of the chain still renders.
		super.parent.render(camera, graphics3d, effect3d);
	}

	// Scrolls the U coordinates of all four quads through the texture strip.
	public static final void advanceAnimation() {
		animPhase += 4;
		// Reaching 32 wraps to 0, so the offset takes eight values.
		if (animPhase >= 32) {
			animPhase = 0;
		}

		// At phase 8, the first and fourth vertex of each quad get U 168 and the second and third
		// get U 136, a window 32 texels wide.
		int u = animPhase + 160;
		UV_DATA[30] = u;
		UV_DATA[24] = u;
		UV_DATA[22] = u;
		UV_DATA[16] = u;
		UV_DATA[14] = u;
		UV_DATA[8] = u;
		UV_DATA[6] = u;
		UV_DATA[0] = u;
		u = animPhase + 128;
		UV_DATA[28] = u;
		UV_DATA[26] = u;
		UV_DATA[20] = u;
		UV_DATA[18] = u;
		UV_DATA[12] = u;
		UV_DATA[10] = u;
		UV_DATA[4] = u;
		UV_DATA[2] = u;
	}

	@Override
	public final void update(long frame) {
		super.parent.update(frame);
	}
}
