import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

public final class AnimatedQuad extends SceneNode {
	private static final int[] VERTICES = {439, 300, -465, 439, 300, -233, 439, 0, -233, 439, 0, -465, 439, 300, -233, 439, 300, 0, 439, 0, 0, 439, 0, -233, 439, 300, 0, 439, 300, 233, 439, 0, 233, 439, 0, 0, 439, 300, 233, 439, 300, 465, 439, 0, 465, 439, 0, 233};
private static int[] UV_DATA = { 191, 1, 129, 1, 129, 63, 191, 63, 191, 1, 129, 1, 129, 63, 191, 63, 191, 1, 129, 1, 129, 63, 191, 63, 191, 1, 129, 1, 129, 63, 191, 63 };
	private static final int[] ZERO_ARRAY = { 0 };
	private Texture texture;
	private static int animPhase = 0;
	private static AffineTrans sharedTransform;
	private int duration;

	public AnimatedQuad(Texture texture, int duration) {
		this.texture = texture;
		this.duration = duration;
		if (sharedTransform == null) {
			sharedTransform = new AffineTrans();
		}

		sharedTransform.setIdentity();
	}

	@Override
	public final void render(Camera camera, Graphics3D graphics3d, Effect3D effect3d) {
		sharedTransform.mul(camera.view, super.transform);
		camera.layout.setAffineTrans(sharedTransform);
		if (camera.isInView(sharedTransform.m03, sharedTransform.m13, sharedTransform.m23, this.duration)) {
			graphics3d.renderPrimitives(this.texture, 0, 0, camera.layout, effect3d, 67121216, 4, VERTICES,
					ZERO_ARRAY, UV_DATA, ZERO_ARRAY);
		}

		super.parent.render(camera, graphics3d, effect3d);
	}

	// Scrolls the U coordinates of all four quads through the texture strip.
	public static final void advanceAnimation() {
		animPhase += 4;
		if (animPhase >= 32) {
			animPhase = 0;
		}

		int[] uv0 = UV_DATA;
		int[] uv1 = UV_DATA;
		int[] uv2 = UV_DATA;
		int[] uv3 = UV_DATA;
		int[] uv4 = UV_DATA;
		int[] uv5 = UV_DATA;
		int[] uv6 = UV_DATA;
		int[] uv7 = UV_DATA;
		int u = animPhase + 160;
		uv7[30] = u;
		uv6[24] = u;
		uv5[22] = u;
		uv4[16] = u;
		uv3[14] = u;
		uv2[8] = u;
		uv1[6] = u;
		uv0[0] = u;
		uv0 = UV_DATA;
		uv1 = UV_DATA;
		uv2 = UV_DATA;
		uv3 = UV_DATA;
		uv4 = UV_DATA;
		uv5 = UV_DATA;
		uv6 = UV_DATA;
		uv7 = UV_DATA;
		u = animPhase + 128;
		uv7[28] = u;
		uv6[26] = u;
		uv5[20] = u;
		uv4[18] = u;
		uv3[12] = u;
		uv2[10] = u;
		uv1[4] = u;
		uv0[2] = u;
	}

	@Override
	public final void update(long frame) {
		super.parent.update(frame);
	}
}
