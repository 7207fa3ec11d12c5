/*
 * Builds a chain of textured scene nodes from segment records of four ints each, and installs one
 * rectangular confinement constraint per segment in the particle world. It reports one position
 * taken from a target node. It derives a state from whether that node has reached the goal or the
 * player vehicle has finished. Elapsed time builds up only while the state is 0. Each advance call
 * also steps the shared animations of both quad node types.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

public final class SpriteActor extends Model {
	private int[] targetPos; // indices 3 and 5 hold the goal X and Z
	private SceneNode rootNode;
	private Constraint[] collisionShapes;
	private long elapsedTime = 0;
	private long lastTime = 0;
	private boolean firstFrame = true;
	private long frameCount;
	private int[] positionOut = null;
	private SceneNode target = null;
	private Vehicle player = null;
	private short state = 0;

	/**
	 * segmentData holds, per segment, a direction code 0 to 3, a node type flag, and grid X and Z
	 * cells scaled by 4096. A code outside 0 to 3 leaves the constraint null, so the translate
	 * call below throws.
	 */
	public SpriteActor(int[] targetPos, int[] segmentData, Texture texture, SceneNode target, Vehicle player, ParticleWorld world) {
		lastTime = 0;
		elapsedTime = 0;
		this.firstFrame = true;
		this.targetPos = targetPos;
		this.target = target;
		this.player = player;
		this.positionOut = new int[3];
		for (int i = 0; i < this.positionOut.length; i++) {
			this.positionOut[i] = 0;
		}

		SceneNode[] parts;
		parts = new SceneNode[segmentData.length / 4];
		this.collisionShapes = new Constraint[segmentData.length / 4];

		for (int i = 0; i < parts.length; ++i) {
			// A flag of 0 makes a TexturedQuad and any other value an AnimatedQuad, both with cull
			// radius 3000.
			if (segmentData[4 * i + 1] == 0) {
				parts[i] = new TexturedQuad(texture, 3000);
			} else {
				parts[i] = new AnimatedQuad(texture, 3000);
			}

            int rotation = 0;
            // Direction codes map to rotations in steps of 1024: 0 to 0, 1 to 3072, 2 to 2048 and
            // 3 to 1024.
            switch (segmentData[4 * i]) {
                case 0:
                    rotation = 0;
                    break;
                case 1:
                    rotation = 3072;
                    break;
                case 2:
                    rotation = 2048;
                    break;
                case 3:
                    rotation = 1024;
                    break;
            }

            // 0x1000 equals 4096, so cell (2, 5) places the node at X 8192 and Z 20480.
            parts[i].setPlacement(4096 * segmentData[4 * i + 2], 0, 0x1000 * segmentData[4 * i + 3], 0, rotation, 0);
			// All four codes share the ±2048 bounds, and each replaces one of them with ±438.857.
			switch (segmentData[4 * i]) {
				case 0:
					this.collisionShapes[i] = new ConfineRect(438.857f, 2048.0f, -2048.0f, 2048.0f);
					break;
				case 1:
					this.collisionShapes[i] = new ConfineRect(-2048.0f, 2048.0f, 438.857f, 2048.0f);
					break;
				case 2:
					this.collisionShapes[i] = new ConfineRect(-2048.0f, -438.857f, -2048.0f, 2048.0f);
					break;
				case 3:
					this.collisionShapes[i] = new ConfineRect(-2048.0f, 2048.0f, -2048.0f, -438.857f);
					break;
			}

			// Moved to the same world position as the segment's node.
			this.collisionShapes[i].translate(4096 * segmentData[4 * i + 2], 4096 * segmentData[4 * i + 3]);
		}

		// Segments are linked through addChild, and rootNode ends as the node returned by the last
		// call; rendering starts from it. An empty segment list throws here.
		rootNode = parts[0];
		for (int i = 1; i < parts.length; ++i) {
			rootNode = rootNode.addChild(parts[i]);
		}

		// Replaces the world's whole constraint array with these rectangles.
		world.constraints = collisionShapes;
	}

	@Override
	public final int[] getPositions() {
		// Only X and Z are filled; entry 1 stays 0, and the same array is returned on each call.
		this.positionOut[0] = this.target.getX();
		this.positionOut[2] = this.target.getZ();
		return this.positionOut;
	}

	@Override
	public final int getCount() {
		return 1;
	}

	public final long getTime() {
		return this.elapsedTime;
	}

	@Override
	public final short getState() {
		// Reaching the goal within 1000 on both X and Z gives state 2 unless the state is already
		// 1, and a finished player gives state 1 unless it is already 2. If both hold in the same
		// call the result is 2, and neither outcome can change to the other afterwards.
		if (this.state != 1 && Math.abs(this.targetPos[3] - this.target.getX()) < 1000
				&& Math.abs(this.targetPos[5] - this.target.getZ()) < 1000) {
			this.state = 2;
		}

		if (this.state != 2 && this.player.isFinished()) {
			this.state = 1;
		}

		return this.state;
	}

	@Override
	public final void render(Camera camera, Graphics3D graphics3d, Effect3D effect3d) {
		this.rootNode.render(camera, graphics3d, effect3d);
	}

	@Override
	public final void advance(long time, int x, int z) {
		// The first call only records the time, so the first interval added is 0.
		if (this.firstFrame) {
			this.firstFrame = false;
			this.lastTime = time;
			this.frameCount = 0;
		}

		TexturedQuad.advanceFrame();
		AnimatedQuad.advanceAnimation();
		// Time builds up only while the state is 0, and the state changes only in getState, so the
		// clock stops once getState has reported an outcome.
		if (state == 0) {
			elapsedTime += time - this.lastTime;
		}

		this.lastTime = time;
		this.frameCount++;
	}
}
