import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;

public final class AnimatedFigure extends SceneNode {

    private int cullRadius;

    // Temp matrix for view/model transformations
	private static AffineTrans transform2;

    // Reference to 3D model geometry
    private Figure figure;

    // Interpolated placement values
	private int red = 0, green = 0, blue = 0;

    // Animation state
	private float progress = 0.0F;
	private int frameIndex = 0;

	 public AnimatedFigure(Figure fig, int cullRadius, float startProgress) {

        this.figure = fig;
        this.cullRadius = cullRadius;

        // Lazy-initialize static transform
		if (transform2 == null) {
			transform2 = new AffineTrans();
		}

		transform2.setIdentity();

        // Initial values from the first keyframe (keyframes are 4 values each)
		red = KEYFRAMES[1];
		green = KEYFRAMES[2];
		blue = KEYFRAMES[3];

        progress = startProgress;
	}

	// Rendering step: apply view, cull, draw, then render the next node
	public final void render(Camera camera, Graphics3D gfx, Effect3D effect) {
        // Combine camera view matrix with local transform
		AnimatedFigure.transform2.mul(camera.view, transform);
		camera.layout.setAffineTrans(AnimatedFigure.transform2);

        // Cull if outside view
		if (camera.isInView(AnimatedFigure.transform2.m03, AnimatedFigure.transform2.m13, AnimatedFigure.transform2.m23, cullRadius))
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
			progress = 0.0F;
            frameIndex += 4;
		}

        // Loop back at end of array
        if (frameIndex >= KEYFRAMES.length - 4) {
			progress = 0.0F;
			frameIndex = 0;
		}

        // Linear interpolation between keyframes
        red = (int) (KEYFRAMES[frameIndex + 1] * (1.0F - progress) + KEYFRAMES[frameIndex + 5] * progress);
        green = (int) (KEYFRAMES[frameIndex + 2] * (1.0F - progress) + KEYFRAMES[frameIndex + 6] * progress);
        blue = (int) (KEYFRAMES[frameIndex + 3] * (1.0F - progress) + KEYFRAMES[frameIndex + 7] * progress);

        // Apply interpolated values to placement
        setPlacement(red, 800, green, 0, blue, 0);

        // Update the next node
        parent.update(deltaTime);
	}

	private static final int[] KEYFRAMES = {
		38912, 63488, 3072, 1024, 1590, 24576, 3072, 1024,
        1590, 23040, 3483, 1366, 1590, 21915, 4608, 1708,
		18432, 21504, 6144, 2048, 1590, 21504, 24576, 2048,
        1590, 21093, 26112, 1708, 1590, 19968, 27237, 1366,
		18432, 18432, 27648, 1024, 0, 0, 27648, 1024
	};
}
