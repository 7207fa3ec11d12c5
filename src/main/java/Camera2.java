/*
 * Third-person camera that, on each update, points its view from a fixed eye position toward a
 * point carried along with a target scene node. The target's transform is copied into one static
 * AffineTrans that all Camera2 instances share. The offset is mapped through that transform into
 * world space, and the result is passed to the inherited view's lookAt.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class Camera2 extends Camera {

    /**
     * position is the eye point set by setPosition. lookAtPoint is rewritten on every update that
     * has a target. upVector stays +Y with the length 4096 used as the fixed-point unit.
     */
    private Vector3D position, lookAtPoint, upVector, offset;
    /**
     * Created by the first constructor that finds it null, then reused by every camera as scratch
     * space for the target's transform.
     */
    private static AffineTrans sharedTransform;

    public SceneNode target;

    public Camera2(final int width, final int height, final SceneNode target, final Vector3D offset) {
        super(10, 32767, 1024, width, height);
        this.target = target;
        this.position = new Vector3D(0, 0, 0);
        this.lookAtPoint = new Vector3D(0, 0, 4096);
        this.upVector = new Vector3D(0, 4096, 0);

        // offset gets its own Vector3D filled through set instead of keeping the caller's object.
        this.offset = new Vector3D();
        this.offset.set(offset);
        if (sharedTransform == null) {
            sharedTransform = new AffineTrans();
        }
    }

    public Camera2(final int width, final int height) {
        this(width, height, null, new Vector3D(0, 0, 0));
    }

    /**
     * Copies the three components into the caller's vector and returns that vector, so no new
     * object is allocated.
     */
    public final Vector3D getPosition(final Vector3D vector) {
        vector.set(this.position.x, this.position.y, this.position.z);
        return vector;
    }

    public final void setOffset(final Vector3D vector) {
        this.offset.set(vector);
    }

    public final void setPosition(final int x, final int y, final int z) {
        this.position.x = x;
        this.position.y = y;
        this.position.z = z;
    }

    /**
     * With no target nothing changes and the view keeps its last orientation. Subtracting position
     * turns the world-space point into the vector from the eye to it, e.g. eye (0,100,0) and point
     * (0,100,500) give (0,0,500).
     */
    public final void update(final long time) {
        if (this.target != null) {
            sharedTransform = this.target.copyTransformTo(sharedTransform);
            lookAtPoint = AffineVectors.transformVector(sharedTransform, this.offset, lookAtPoint);
            lookAtPoint.x -= this.position.x;
            lookAtPoint.y -= this.position.y;
            lookAtPoint.z -= this.position.z;
            super.view.lookAt(this.position, lookAtPoint, this.upVector);
        }
    }
}
