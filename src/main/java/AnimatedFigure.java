import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;

/**
 * Scene node that moves a figure around a looping keyframe path, then passes render and update on
 * to the next node.
 */
public final class AnimatedFigure extends SceneNode {

    private int cullRadius;

    // Temp matrix for view/model transformations
	private static AffineTrans scratch;

    // Reference to 3D model geometry
    private Figure figure;

    // Interpolated placement values
	private int posX = 0, posZ = 0, yaw = 0;

    // Animation state
	private float progress = 0.0F;
	private int frameIndex = 0;

	 public AnimatedFigure(Figure fig, int cullRadius, float startProgress) {

        this.figure = fig;
        this.cullRadius = cullRadius;

        // Lazy-initialize static transform
		if (scratch == null) {
			scratch = new AffineTrans();
		}

		// The matrix is shared by every instance and is overwritten in each render call before it
		// is read.
		scratch.setIdentity();

        // Initial values from the first keyframe (keyframes are 4 values each)
		posX = KEYFRAMES[1];
		posZ = KEYFRAMES[2];
		yaw = KEYFRAMES[3];

        progress = startProgress;
	}

	// Rendering step: apply view, cull, draw, then render the next node
	public final void render(Camera camera, Graphics3D gfx, Effect3D effect) {
        // Combine camera view matrix with local transform
		AnimatedFigure.scratch.mul(camera.view, transform);
		// The translation column of the combined matrix gives the figure's view-space position
		// used for culling; the next node is still processed when this one is culled.
		camera.layout.setAffineTrans(AnimatedFigure.scratch);

        // Cull if outside view
		if (camera.isInView(AnimatedFigure.scratch.m03, AnimatedFigure.scratch.m13, AnimatedFigure.scratch.m23, cullRadius))
			gfx.renderFigure(figure, 0, 0, camera.layout, effect);

        // Render the next node
		parent.render(camera, gfx, effect);
	}

    // Update logic: interpolate placement across keyframes
	public final void update(long deltaTime) {
        // Advance progress toward next keyframe
        progress += 100.0F / KEYFRAMES[frameIndex];

        // Move to next key when passing 1.0
		if (progress > 1.0F) {
			// Any overshoot past 1.0 is dropped, so each leg starts exactly on its keyframe.
			progress = 0.0F;
            frameIndex += 4;
		}

        // Loop back at end of array
        if (frameIndex >= KEYFRAMES.length - 4) {
			// Interpolation reads up to frameIndex + 7, so the start index must stay at most
			// length - 8. The last key is only ever a target, so its zero step value is never used
			// as a divisor.
			progress = 0.0F;
			frameIndex = 0;
		}

        // Linear interpolation between keyframes
        posX = (int) (KEYFRAMES[frameIndex + 1] * (1.0F - progress) + KEYFRAMES[frameIndex + 5] * progress);
        posZ = (int) (KEYFRAMES[frameIndex + 2] * (1.0F - progress) + KEYFRAMES[frameIndex + 6] * progress);
        yaw = (int) (KEYFRAMES[frameIndex + 3] * (1.0F - progress) + KEYFRAMES[frameIndex + 7] * progress);

        // Apply interpolated values to placement
        setPlacement(posX, 800, posZ, 0, yaw, 0);

        // Update the next node
        parent.update(deltaTime);
	}

	/**
	 * Four ints per key: step divisor, x, z, yaw. Progress grows by 100 / divisor per update, e.g.
	 * 100 / 38912 ≈ 0.0026, so the first leg lasts about 390 updates.
	 */
	private static final int[] KEYFRAMES = {
		38912, 63488, 3072, 1024, 1590, 24576, 3072, 1024,
        1590, 23040, 3483, 1366, 1590, 21915, 4608, 1708,
		18432, 21504, 6144, 2048, 1590, 21504, 24576, 2048,
        1590, 21093, 26112, 1708, 1590, 19968, 27237, 1366,
		18432, 18432, 27648, 1024, 0, 0, 27648, 1024
	};
}
