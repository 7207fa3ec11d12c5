/*
 * Steers a soft-body box along a list of waypoints stored as flat x, y, z triples, and copies the
 * box's pose to a scene node on each step. placeAtStart puts the body at the first waypoint,
 * simulate adds the body to a particle world, and step pushes two particle slots toward the
 * current waypoint. The push speed ramps toward maxSpeed. When the last waypoint is passed, the
 * waypoint list is set to null, which stops the steering and marks the follower finished.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class PathFollower {
    private SoftBox body;
    private SceneNode node;
    private int[] waypoints;
    /**
     * Index of the current waypoint's x entry; it advances in steps of 3.
     */
    private int waypointIndex;
    private AffineTrans transform;
    /**
     * Rises or falls by STEP on each step, so once it reaches maxSpeed it stays within one step of
     * it.
     */
    private float speed = 0.0f;
    private static float STEP = 0.5f;
    public float maxSpeed;

    public PathFollower(float width, float height, float depth, float centerX, float centerY,
                        float centerZ, SceneNode node, TileMap map, int[] waypoints) {
        this.node = node;
        this.waypoints = waypoints;
        this.body = new SoftBox(width, height, depth, centerX, centerY, centerZ, 0.2f);
        this.body.particles.confined = true;
        this.waypointIndex = 0;
        this.transform = new AffineTrans();
        this.maxSpeed = 33.0f;
    }

    public final void simulate(ParticleWorld world) {
        this.body.addTo(world);
    }

    public final void placeAtStart(int offsetX, int offsetZ, int angle) {
        if (this.waypoints != null) {
            this.waypointIndex = 0;
            this.transform.setIdentity();
            this.transform.rotationY(angle);
            this.transform.m03 = this.waypoints[0] + offsetX;
            // Placed 50 above the first waypoint's y and offset on X and Z by the caller, with the
            // given rotation about Y.
            this.transform.m13 = this.waypoints[1] + 50;
            this.transform.m23 = this.waypoints[2] + offsetZ;
            this.body.applyTransform(this.transform);
            // The node is copied from the body at once, so it matches the start pose before any
            // simulation.
            this.node.setTransformFrom(this.body.fillTransform(this.node.transform));
        }
    }

    public final float[] fillPose(float[] out) {
        return this.body.fillPose(out);
    }

    public final Vector3D getHalfExtents() {
        return this.body.getHalfExtents();
    }

    public final void step() {
        // The node shows the body's pose as left by the last simulation, before this step's push
        // is added.
        this.node.setTransformFrom(this.body.fillTransform(this.node.transform));
        if (this.waypoints != null && this.body.particles.ready) {
            if (this.speed < this.maxSpeed) {
                this.speed += STEP;
            } else {
                this.speed -= STEP;
            }

            // Entries 4, 5 and 6 serve as the body position here and in getX, getZ and
            // getDistance.
            float dx = this.waypoints[this.waypointIndex] - this.body.particles.vertices[4];
            float dy = this.waypoints[this.waypointIndex + 1] - this.body.particles.vertices[5];
            float dz = this.waypoints[this.waypointIndex + 2] - this.body.particles.vertices[6];
            // Scales the offset to length speed: dx 3000, dy 0, dz 4000 and speed 10 give length
            // 5000, scale 0.002 and a push of (6, 0, 8).
            float scale = this.speed / (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            dx *= scale;
            dy *= scale;
            dz *= scale;
            // The push goes only to slots whose grounded flag is set, so nothing is pushed while
            // neither is set.
            if (this.body.particles.grounded[2]) {
                this.body.particles.vertices[24] += dx;
                this.body.particles.vertices[25] += dy;
                this.body.particles.vertices[26] += dz;
            }

            if (this.body.particles.grounded[3]) {
                this.body.particles.vertices[34] += dx;
                this.body.particles.vertices[35] += dy;
                this.body.particles.vertices[36] += dz;
            }

            // A waypoint counts as reached within 1000 on both X and Z; height is ignored.
            if (Math.abs((int) this.body.particles.vertices[4] - this.waypoints[this.waypointIndex]) < 1000
                    && Math.abs((int) this.body.particles.vertices[6] - this.waypoints[this.waypointIndex + 2]) < 1000) {
                this.waypointIndex += 3;
            }

            if (this.waypointIndex >= this.waypoints.length) {
                this.waypoints = null;
            }
        }
    }

    public final int getX() {
        return (int) this.body.particles.vertices[4];
    }

    public final int getZ() {
        return (int) this.body.particles.vertices[6];
    }

    /**
     * Ranks progress: remaining waypoint entries times 65536 plus the larger of the X and Z gaps
     * to the current waypoint. Nine entries, index 3 and a gap of 1200 give 6 × 65536 + 1200 =
     * 394416. A finished follower gives 0.
     */
    public final int getDistance() {
        if (this.waypoints != null) {
            return Math.max(Math.abs((int) this.body.particles.vertices[4] - this.waypoints[this.waypointIndex]),
                    Math.abs(
                            (int) this.body.particles.vertices[6] - this.waypoints[this.waypointIndex + 2]))
                    + (this.waypoints.length - this.waypointIndex) * 65536;
        } else {
            return 0;
        }
    }

    public final boolean isFinished() {
        return this.waypoints == null;
    }
}
