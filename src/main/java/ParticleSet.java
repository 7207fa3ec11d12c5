/**
 * Collision spheres tied to a SoftBody: per-sphere radii, rest offsets and vertex indices, plus a
 * positions buffer sized like restPositions that starts zero-filled.
 */
public final class ParticleSet {

    public float[] positions;
    public float[] restPositions;
    public float[] radii;
    public int[] indices;
    public SoftBody body;

    public ParticleSet(final SoftBody body, final float[] radii, final float[] restPositions, final int[] indices) {
        this.body = body;
        this.radii = radii;
        this.restPositions = restPositions;
        this.indices = indices;
        this.positions = new float[restPositions.length];
    }
}
