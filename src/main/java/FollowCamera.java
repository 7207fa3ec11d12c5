/*
 * Rides on a transform supplied from outside. update places the eye at eyeOffset carried through
 * that transform and looks along the transform's z column, keeping +y as up. getPosition reports
 * the eye from the last update.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class FollowCamera extends Camera {

    public FollowCamera(int viewWidth, int viewHeight, Vector3D eyeOffset) {
        super(10, Short.MAX_VALUE, 1024, viewWidth, viewHeight);
        up = new Vector3D(0, 4096, 0);
        forward = new Vector3D();
        eye = new Vector3D();
        transform = new AffineTrans();
        this.eyeOffset = eyeOffset;
    }
    
    private AffineTrans transform;
    private Vector3D eyeOffset;
    private Vector3D up;
    private Vector3D forward;
    private Vector3D eye;

    public final Vector3D getPosition(Vector3D out) {
        out.set(eye.x, eye.y, eye.z);
        return out;
    }

    public final void setTransform(AffineTrans trans) {
        // Copies the values into the owned matrix, so the caller may keep reusing its own matrix.
        transform.set(trans);
    }

    public final void update(long timeDelta) {
        eye = AffineVectors.transformVector(transform, eyeOffset, eye);
        // Columns m02, m12 and m22 form the transform's local z axis, which serves as the look
        // direction.
        forward.x = transform.m02;
        forward.y = transform.m12;
        forward.z = transform.m22;
        super.view.lookAt(eye, forward, up);
    }
}
