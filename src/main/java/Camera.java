/*
 * Keeps a Micro3D view matrix and figure layout, and leaves position and per-frame update to
 * subclasses. The constructor aims the view from the origin along +z with +y up, and centres the
 * projection on the screen. setFov and setPerspective keep a cached tangent of half the field of
 * view in step with the layout, and isInView uses that tangent to cull spheres given in view
 * coordinates.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

public abstract class Camera {

    public Camera(int nearClip, int farClip, int fov, int width, int height) {
        view = new AffineTrans();
        view.lookAt(new Vector3D(0, 0, 0), new Vector3D(0, 0, 4096), new Vector3D(0, 4096, 0));
        layout = new FigureLayout();
        nearPlane = nearClip;
        farPlane = farClip;
        // fovScale is tan(fov/2). Both Util3D results share the library's fixed-point scale, so
        // the scale cancels in the ratio.
        fovScale = (float) Util3D.sin(fov / 2) / (float) Util3D.cos(fov / 2);
        layout.setPerspective(nearClip, farClip, fov);
        layout.setCenter(width / 2, height / 2);
    }

    public abstract Vector3D getPosition(Vector3D out);

    public final void setFov(int degrees) {
        fovScale = (float) Util3D.sin(degrees / 2) / (float) Util3D.cos(degrees / 2);
        layout.setPerspective(nearPlane, farPlane, degrees);
    }

    public final void setPerspective(int near, int far, int degrees) {
        nearPlane = near;
        farPlane = far;
        fovScale = (float) Util3D.sin(degrees / 2) / (float) Util3D.cos(degrees / 2);
        layout.setPerspective(nearPlane, farPlane, degrees);
    }

    public final boolean isInView(int x, int y, int z, int radius) {
        // The depth span z±radius must overlap near..far, and the larger of |x| and |y| must fit
        // inside a square cone. With fovScale 1, the point (100, 50, 200) with radius 10 passes
        // because 90 < 200.
        if (z + radius > nearPlane && z - radius < farPlane) {
            if (Math.max(Math.abs(x), Math.abs(y)) - radius < (float) z * fovScale) {
                return true;
            }
        }
        return false;
    }

    public abstract void update(long timeDelta);
    public AffineTrans view;
    public FigureLayout layout;
    private int nearPlane;
    private int farPlane;
    private float fovScale;
}
