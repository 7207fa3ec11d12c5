/*
 * Follows a scene node with a smoothed eye position. Each update reads the target's transform,
 * moves the eye part of the way toward the target-relative eye offset and aims the view at the
 * target-relative look point. The offsets are copied into the camera's own vectors. A single
 * static AffineTrans is shared by all instances as scratch space.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class ChaseCamera extends Camera
{
    public SceneNode target;
    private Vector3D eye;
    private Vector3D center;
    private Vector3D targetOffset;
    private Vector3D eyeOffset;
    private static AffineTrans transform;
    private Vector3D upVector;
    
    public ChaseCamera(final int viewWidth, final int viewHeight, final SceneNode target, final Vector3D targetOffset, final Vector3D eyeOffset, final int followDistance) {
        super(10, 32767, 1024, viewWidth, viewHeight);
        this.target = target;
        this.eye = new Vector3D(0, 0, 0);
        this.center = new Vector3D(0, 0, 4096);
        this.upVector = new Vector3D(0, 4096, 0);
        this.targetOffset = new Vector3D();
        this.targetOffset.set(targetOffset);
        this.eyeOffset = new Vector3D();
        this.eyeOffset.set(eyeOffset);
        if (ChaseCamera.transform == null) {
            ChaseCamera.transform = new AffineTrans();
        }
    }
    
    public ChaseCamera(final int viewWidth, final int viewHeight) {
        this(viewWidth, viewHeight, null, new Vector3D(0, 0, 0), new Vector3D(0, 0, 0), 100);
    }
    
    /**
     * Copies the eye into the caller's vector and returns that same vector, so no new object is
     * made.
     */
    public final Vector3D getPosition(final Vector3D vector3D) {
        vector3D.set(this.eye.x, this.eye.y, this.eye.z);
        return vector3D;
    }
    
    public final void setTargetOffset(final Vector3D vector3D) {
        this.targetOffset.set(vector3D);
    }
    
    public final void setEyeOffset(final Vector3D vector3D) {
        this.eyeOffset.set(vector3D);
    }
    
    public final void update(final long time) {
        // With no target, the view is left as it was.
        if (this.target != null) {
            ChaseCamera.transform = this.target.copyTransformTo(ChaseCamera.transform);
            // Move the eye a third of the way towards its desired position
            this.center = AffineVectors.transformVector(ChaseCamera.transform, this.eyeOffset, this.center);
            // At this point center holds the desired eye position. Integer division makes the
            // steps shrink: starting at 0 with a goal of 300, the eye goes 100, 166, 210 and stops
            // moving once it is within 2 units.
            this.eye.x -= (this.eye.x - this.center.x) / 3;
            this.eye.y -= (this.eye.y - this.center.y) / 3;
            this.eye.z -= (this.eye.z - this.center.z) / 3;
            this.center = AffineVectors.transformVector(ChaseCamera.transform, this.targetOffset, this.center);
            // center is reused again, now as the vector from the eye to the look point, which
            // lookAt takes as the look direction.
            this.center.x -= this.eye.x;
            this.center.y -= this.eye.y;
            this.center.z -= this.eye.z;
            super.view.lookAt(this.eye, this.center, this.upVector);
        }
    }
    
    static {
        ChaseCamera.transform = null;
    }
}
