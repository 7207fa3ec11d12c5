/*
 * Builds a race course from grid segment data, runs the race clock and finish order, and animates
 * the start and goal figures. The constructor creates a quad and a ConfineRect for each segment
 * and chains the quads with the two figures into one scene graph. It then hands the rectangles to
 * the ParticleWorld as its constraints. Each frame, advance drives the animations, the clock and
 * the opponent speeds, getState records who finished first, and render draws the scene. The
 * figures and action tables are static, so they are loaded once and shared by every Course.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

public final class Course extends Model {
	private SceneNode scene;
	private static Figure[] courseFigures;
	private static ActionTable[] courseActions;
	private Constraint[] trackSegments;
	private long elapsedTime;
	private long lastTime;
	private long startPosture;
	private long goalPosture;
	private boolean firstFrame;
	private int[] racerState;
	private PathFollower[] racers;
	private Vehicle player;
	private short raceState;

	public Course(final int[] segmentData, final int[] placements, final Texture texture, final PathFollower[] racers,
			final Vehicle player, final ParticleWorld world) {
		this.elapsedTime = 0L;
		this.lastTime = 0L;
		this.startPosture = 0L;
		this.goalPosture = 0L;
		this.firstFrame = true;
		this.racerState = null;
		this.racers = null;
		this.player = null;
		this.raceState = 0;
		this.lastTime = 0L;
		this.elapsedTime = 0L;
		this.firstFrame = true;
		this.racers = racers;
		this.player = player;
		// Three ints per racer: getPositions fills slots 0 and 2 with x and z, and slot 1 stays 0.
		this.racerState = new int[racers.length * 3];
		for (int i = 0; i < this.racerState.length; ++i) {
			this.racerState[i] = 0;
		}
		final SceneNode[] segments = new SceneNode[segmentData.length / 4];
		try {
			// Any exception while loading or texturing is swallowed here.
			if (this.courseFigures == null) {
				(this.courseFigures = new Figure[2])[0] = new Figure(ResourceLoader.loadBytes("/data/start.mbac"));
				this.courseFigures[1] = new Figure(ResourceLoader.loadBytes("/data/ziel.mbac"));
			}
			if (Course.courseActions == null) {
				(Course.courseActions = new ActionTable[2])[0] = new ActionTable(ResourceLoader.loadBytes("/data/start.mtra"));
				Course.courseActions[1] = new ActionTable(ResourceLoader.loadBytes("/data/ziel.mtra"));
			}
			this.courseFigures[0].setTexture(texture);
			this.courseFigures[1].setTexture(texture);
		} catch (Exception ex) {}
		this.trackSegments = new Constraint[segmentData.length / 4];
		// Each segment takes four values: direction, kind, x and z
		for (int i = 0; i < segments.length; ++i) {
			if (segmentData[4 * i + 1] == 0) {
				// Segment kind 0 gets a plain textured quad; any other kind gets an animated one.
				segments[i] = new TexturedQuad(texture, 3000);
			} else {
				segments[i] = new AnimatedQuad(texture, 3000);
			}
			int rotation = 0;
			switch (segmentData[4 * i]) {
			case 0: {
				rotation = 0;
				break;
			}
			case 1: {
				rotation = 3072;
				break;
			}
			case 2: {
				rotation = 2048;
				break;
			}
			case 3: {
				rotation = 1024;
				break;
			}
			default: {
				break;
			}
			}
			// Grid coordinates are multiplied by 4096 to give the world position. The rectangle
			// below is translated by the same amounts, so the quad and its bounds line up.
			segments[i].setPlacement(4096 * segmentData[4 * i + 2], 0, 4096 * segmentData[4 * i + 3], 0, rotation, 0);
			// Only directions 0 to 3 create a ConfineRect, and translate is called on it right
			// after, so segment directions must stay in that range.
			switch (segmentData[4 * i]) {
			case 0: {
				// Each rectangle is built around the origin with one bound at 438.857 or -438.857
				// instead of 2048 or -2048; the direction picks which side.
				this.trackSegments[i] = new ConfineRect(438.857f, 2048.0f, -2048.0f, 2048.0f);
				break;
			}
			case 1: {
				this.trackSegments[i] = new ConfineRect(-2048.0f, 2048.0f, 438.857f, 2048.0f);
				break;
			}
			case 2: {
				this.trackSegments[i] = new ConfineRect(-2048.0f, -438.857f, -2048.0f, 2048.0f);
				break;
			}
			case 3: {
				this.trackSegments[i] = new ConfineRect(-2048.0f, 2048.0f, -2048.0f, -438.857f);
				break;
			}
			default: {
				break;
			}
			}
			this.trackSegments[i].translate(4096 * segmentData[4 * i + 2], 4096 * segmentData[4 * i + 3]);
		}
		this.scene = segments[0];
		for (int i = 1; i < segments.length; ++i) {
			// scene is replaced by whatever addChild returns, so that return value is the root
			// kept here.
			this.scene = this.scene.addChild(segments[i]);
		}
		final SceneNode startNode = new FigureNode(this.courseFigures[0], 4096);
		final SceneNode goalNode = new FigureNode(this.courseFigures[1], 4096);
		// placements holds x, z and rotation for the start figure, then the same three for the
		// goal.
		startNode.setPlacement(placements[0], 0, placements[1], 0, placements[2], 0);
		goalNode.setPlacement(placements[3], 0, placements[4], 0, placements[5], 0);
		this.scene = this.scene.addChild(startNode);
		this.scene = this.scene.addChild(goalNode);
		world.constraints = this.trackSegments;
	}

	public final int[] getPositions() {
		for (int i = 0; i < this.racers.length; ++i) {
			this.racerState[3 * i] = this.racers[i].getX();
			this.racerState[3 * i + 2] = this.racers[i].getZ();
		}
		return this.racerState;
	}

	public final int getCount() {
		return this.racers.length;
	}

	public final long getTime() {
		return this.elapsedTime;
	}

	public final short getState() {
		// raceState 0 means racing, 1 means the player finished before any opponent, and 2 means
		// an opponent finished first. Once 1 is set, the opponent check is skipped, so the result
		// stays fixed. If both finish within the same call, 2 is set first and wins.
		if (this.raceState != 1) {
			for (int i = 0; i < this.racers.length; ++i) {
				if (this.racers[i].isFinished()) {
					this.raceState = 2;
				}
			}
		}
		if (this.raceState != 2 && this.player.isFinished()) {
			this.raceState = 1;
		}
		// Until the player finishes, this returns 0 even if raceState is already 2.
		if (this.player.isFinished()) {
			return this.raceState;
		}
		return 0;
	}

	public final void render(final Camera camera, final Graphics3D graphics3D, final Effect3D effect3D) {
		this.scene.render(camera, graphics3D, effect3D);
	}

	public final void advance(final long elapsed, final int x, final int z) {
		// On the first call lastTime is set to elapsed, so the first frame adds nothing to the
		// clock or the postures; every later delta is elapsed - lastTime.
		if (this.firstFrame) {
			this.firstFrame = false;
			this.lastTime = elapsed;
		}
		// Opponents slow down when ahead and speed up when behind
		for (int i = 0; i < this.racers.length; ++i) {
			// Example with a racer distance of 1000: a player value of 1600 gives 22, 1100 gives
			// 33 and 700 gives 38. The middle speed covers player values from 800 to 1512.
			if (this.racers[i].getDistance() + 512 < this.player.distanceToWaypoint()) {
				this.racers[i].maxSpeed = 22.0f;
			} else if (this.racers[i].getDistance() - 200 > this.player.distanceToWaypoint()) {
				this.racers[i].maxSpeed = 38.0f;
			} else {
				this.racers[i].maxSpeed = 33.0f;
			}
		}
		if (this.courseFigures != null) {
			this.courseFigures[0].setPosture(Course.courseActions[0], 0, (int) this.startPosture);
			this.courseFigures[1].setPosture(Course.courseActions[1], 0, (int) this.goalPosture);
			// A posture goes back to 0 once it is past the action's frame count. Each posture
			// advances by 1000 per unit of delta, so a delta of 40 adds 40000.
			if (this.startPosture > Course.courseActions[0].getNumFrames(0)) {
				this.startPosture = 0L;
			}
			if (this.goalPosture > Course.courseActions[1].getNumFrames(0)) {
				this.goalPosture = 0L;
			}
			this.startPosture += 1000L * (elapsed - this.lastTime);
			this.goalPosture += 1000L * (elapsed - this.lastTime);
		}
		TexturedQuad.advanceFrame();
		AnimatedQuad.advanceAnimation();
		if (this.raceState == 0) {
			// The clock stops as soon as getState records any finish, including an opponent's,
			// because raceState changes only there.
			this.elapsedTime += elapsed - this.lastTime;
		}
		this.lastTime = elapsed;
	}

	static {
		Course.courseFigures = null;
		Course.courseActions = null;
	}
}
