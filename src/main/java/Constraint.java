/**
 * Per-vertex constraint on a soft body that can also be shifted in the X/Z plane.
 */
public interface Constraint {
	public boolean constrain( final SoftBody body, final int vertexIndex );
	public void translate(int dx, int dz);
}
