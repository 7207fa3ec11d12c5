public interface Constraint {
	public boolean constrain( final SoftBody b, final int vertexIndex );
	public void translate(int dx, int dz);
}
