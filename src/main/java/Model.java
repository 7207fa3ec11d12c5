/*
 * Abstract base for a model that advances over time from an X, Z position and renders through a
 * camera.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;

public abstract class Model
{
    public abstract short getState();
    public abstract void advance(long time, int x, int z);
    public abstract int getCount();
    public abstract int[] getPositions();
    public abstract long getTime();
    public abstract void render(Camera camera, Graphics3D graphics3D, Effect3D effect3D);
}
