public final class ParticleSet {

    public float[] positions;
    public float[] restPositions;
    public float[] radii;
    public int[] indices;
    public SoftBody mesh;

    public ParticleSet(final SoftBody mesh, final float[] radii, final float[] restPositions, final int[] indices) {
        this.mesh = mesh;
        this.radii = radii;
        this.restPositions = restPositions;
        this.indices = indices;
        this.positions = new float[restPositions.length];
    }
}
