import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Display;

/**
 * A driveable vehicle: a physics box, a body model placed from it, a trail
 * model drawn while boosting, and tracking of an optional waypoint route.
 */
public final class Vehicle {
    /** The body model drawn at the box's position and orientation. */
    private SceneNode body;
    /** The trail model drawn while a boost is active. */
    private SceneNode trail;
    /** Physics box. */
    private SoftBox physics;

    /** Current forward direction. */
    private float dirX;
    private float dirY;
    private float dirZ;
    /** Current speed. */
    private float speed;
    /** Signed steering amount for the current tick. */
    private float steer;

    /** Top speed. */
    private static float maxSpeed = 0.7f;
    /** Boost top speed. */
    private static float boostSpeed = 1.0f;
    /** Boost duration, in ticks. */
    private static int boostDuration = 40;
    /** Remaining boost time. */
    private static int boostLeft = 0;
    /** Banked boosts. */
    private static int pendingBoosts = 0;
    /** Acceleration constant. */
    private static float accel = 0.00875f;
    /** Steering constant. */
    private static float steerRate = 0.4f;
    /** Parameter handed to the physics box. */
    private static float drag = 0.2f;
    /** Display handle for the vibration feedback. */
    public static Display display;
    /** Vibrate the device when the physics box reports a hit. */
    public static boolean vibrateOnHit = false;

    /* Route-following state. */
    /** Flat waypoint list (x,y,z per waypoint), or null. */
    public int[] waypoints;
    /** Index of the next waypoint to reach. */
    public int waypointIndex = 0;
    /** False while the next waypoint is behind the nose. */
    public boolean onRoute = true;

    public Vehicle(float width, float height, float depth,
        float centerX, float centerY, float centerZ, SceneNode body, SceneNode trail) {
        this.body = body;
        this.trail = trail;
        // boostLeft and pendingBoosts are static, so building any Vehicle clears the boosts of all
        // vehicles.
        boostLeft = 0;
        pendingBoosts = 0;
        this.physics = new SoftBox(width, height, depth, centerX, centerY, centerZ, drag);
        this.steer = 0f;
        this.speed = 0f;
        this.dirX = 0f;
        this.dirY = 0f;
        this.dirZ = 0f;

        physics.particles.ready = true;
    }

    /** Adds the physics box to the given world. */
    public final void addTo(ParticleWorld world) {
        physics.addTo(world);
    }

    public final void accelerate(long elapsedTime) {
        // elapsedTime is not used; each call adds a fixed 0.0175 and may pass maxSpeed by one
        // step, e.g. 0.69 becomes 0.7075.
        float samplePeriod = 2f;
        if (speed < maxSpeed) {
            speed = speed + accel * samplePeriod;
        }
        // Accelerating while reversing snaps speed straight to zero.
        if (speed < 0f) {
            speed = 0f;
        }
    }

    /** Spends a banked boost to start the speed burst. */
    public final void startBoost() {
        if (boostLeft <= 0 && pendingBoosts > 0) {
            boostLeft = boostDuration;
            pendingBoosts--;
        }
    }

    /** Sets the number of banked boosts. */
    public final void setPendingBoosts(int n) {
        pendingBoosts = n;
    }

    public final int getPendingBoosts() {
        return pendingBoosts;
    }

    public final void brake(long elapsedTime) {
        float samplePeriod = 2f;
        if (speed > -maxSpeed) {
            speed = speed - accel * samplePeriod;
        }
        // Braking while moving forward snaps speed straight to zero.
        if (speed > 0f) {
            speed = 0f;
        }
    }

    public final void steerLeft(long elapsedTime) {
        // Steering lasts one update; update() resets it to zero.
        steer = steerRate;
    }

    public final void steerRight(long elapsedTime) {
        steer = -steerRate;
    }

    public final void update(long elapsedTime) {
        /* Place the body (and the trail while boosting) from the physics box. */
        body.setTransformFrom(physics.fillTransform(
            body.transform));
        if (boostLeft > 0) {
            trail.setTransformFrom(body.transform);
        }

        /* Heading from the box's points, blended by the steering amount. */
        dirX = (physics.particles.vertices[34]
            - physics.particles.vertices[4]) * (1f - Math.abs(steer))
            + (physics.particles.vertices[14]
            - physics.particles.vertices[4]) * steer;
        dirY = (physics.particles.vertices[35]
            - physics.particles.vertices[5]) * (1f - Math.abs(steer))
            + (physics.particles.vertices[15]
            - physics.particles.vertices[5]) * steer;
        dirZ = (physics.particles.vertices[36]
            - physics.particles.vertices[6]) * (1f - Math.abs(steer))
            + (physics.particles.vertices[16]
            - physics.particles.vertices[6]) * steer;
        /* Scale the heading to the current speed. */
        float dirMag = (float)Math.sqrt(dirX * dirX
            + dirY * dirY + dirZ * dirZ);
        // After this scaling the heading's length equals speed, and a negative speed points it
        // backwards.
        float dirScale = speed / dirMag;
        dirX *= dirScale;
        dirY *= dirScale;
        dirZ *= dirScale;

        /* Move the driven points along the heading. */
        if (physics.particles.grounded[2]) {
            // Only points flagged as grounded are pushed, so a raised point does not drive; the
            // push grows linearly with elapsedTime.
            physics.particles.vertices[24]
                = physics.particles.vertices[24] + elapsedTime * dirX;
            physics.particles.vertices[25]
                = physics.particles.vertices[25] + elapsedTime * dirY;
            physics.particles.vertices[26]
                = physics.particles.vertices[26] + elapsedTime * dirZ;
        }
        if (physics.particles.grounded[3]) {
            physics.particles.vertices[34]
                = physics.particles.vertices[34] + elapsedTime * dirX;
            physics.particles.vertices[35]
                = physics.particles.vertices[35] + elapsedTime * dirY;
            physics.particles.vertices[36]
                = physics.particles.vertices[36] + elapsedTime * dirZ;
        }

        if (boostLeft > 0) {
            // While boosting, speed is pinned to boostSpeed whatever accelerate() or brake() set,
            // and decays from there afterwards.
            speed = boostSpeed;
            boostLeft--;
        } else {
            if (speed > 0f) {
                // Coasting moves speed towards zero by accel per update without crossing it.
                speed = Math.max(speed - accel, 0f);
            }
            if (speed < 0f) {
                speed = Math.min(speed + accel, 0f);
            }
        }
        steer = 0f;

        /* Route: flag when the next waypoint is behind, and advance to the
         * next waypoint once close. */
        if (waypoints != null && waypointIndex < waypoints.length) {
            float toX = waypoints[waypointIndex]
                - physics.particles.vertices[4];
            // Waypoints are x,y,z triples; only x and z are used, so tracking works on the ground
            // plane.
            float toZ = waypoints[waypointIndex + 2]
                - physics.particles.vertices[6];
            float headX = physics.particles.vertices[34]
                - physics.particles.vertices[4];
            float headZ = physics.particles.vertices[36]
                - physics.particles.vertices[6];
            float toMag = 1f / (float)Math.sqrt((double)(toX * toX
                + toZ * toZ));
            float headMag = 1f / (float)Math.sqrt((double)(headX * headX
                + headZ * headZ));
            float align = toX * toMag * (headX * headMag)
                + toZ * toMag * (headZ * headMag);
            // align is the cosine between heading and the direction to the waypoint; below -0.5
            // means more than 120 degrees off, i.e. behind.
            onRoute = align < -0.5f ? false : true;
            /* Advance once within 1000 units on both axes. */
            if (Math.abs((int)physics.particles.vertices[4]
                - waypoints[waypointIndex]) < 1000
                && Math.abs((int)physics.particles.vertices[6]
                    - waypoints[waypointIndex + 2]) < 1000) {
                // Steps to the next triple; past the last one isFinished() reports true.
                waypointIndex += 3;
            }
        }

        /* Vibrate on a hit when enabled. */
        if (vibrateOnHit && physics.particles.collided) {
            // Vibrates for 100 milliseconds; display must already be set, as the MIDlet
            // constructor does.
            display.vibrate(100);
        }
    }

    public final float[] fillPose(float[] pose) {
        return physics.fillPose(pose);
    }

    /** Returns half the physics box's size. */
    public final Vector3D getHalfExtents() {
        return physics.getHalfExtents();
    }

    /**
     * Places the box at the given point, rotated about Y, and updates the body
     * from it.
     */
    public final void placeAt(int px, int py, int pz, int angle) {
        // Builds a yaw-only rotation with the given position as its translation.
        AffineTrans yaw = new AffineTrans();
        yaw.setIdentity();
        yaw.rotationY(angle);
        yaw.m03 = px;
        yaw.m13 = py;
        yaw.m23 = pz;
        physics.applyTransform(yaw);
        body.setTransformFrom(physics.fillTransform(
            body.transform));
    }

    /** Sets the waypoint route, from index 0. */
    public final void setWaypoints(int[] route) {
        this.waypoints = route;
        this.waypointIndex = 0;
    }

    public final boolean isFinished() {
        // Requires a route; waypoints must not be null.
        return waypointIndex >= waypoints.length ? true : false;
    }

    /** Distance-to-go score: lower is further along the route. */
    public final int distanceToWaypoint() {
        if (waypointIndex < waypoints.length) {
            int mainDist = Math.abs((int)physics.particles.vertices[4]
                - waypoints[waypointIndex]);
            // Adds 65536 per remaining array element, three per waypoint; e.g. two waypoints left
            // and 500 away gives 6 * 65536 + 500 = 393716.
            return Math.max(mainDist, Math.abs((int)physics.particles.vertices[6]
                - waypoints[waypointIndex + 2]))
                + (waypoints.length - waypointIndex) * 65536;
        }
        return 0;
    }

    public final void render(Camera view, Graphics3D g, Effect3D fx) {
        body.render(view, g, fx);
        // The trail is drawn under the same condition under which update() places it.
        if (boostLeft > 0) {
            trail.render(view, g, fx);
        }
    }
}
