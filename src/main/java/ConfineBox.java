/**
 * Floor constraint over an axis-aligned XZ region, preventing particles inside
 * the region from falling below a minimum Y value.
 */
public final class ConfineBox implements Constraint
{
    /** Minimum X extent of the confined region. */
    private float minX;
    /** Maximum X extent of the confined region. */
    private float maxX;
    /** Minimum Z extent of the confined region. */
    private float minZ;
    /** Maximum Z extent of the confined region. */
    private float maxZ;
    /** Floor Y position below which particles are pushed up. */
    private float floorY;
    /** Initial minimum X for translation calculations. */
    private float initMinX;
    /** Initial maximum X for translation calculations. */
    private float initMaxX;
    /** Initial minimum Z for translation calculations. */
    private float initMinZ;
    /** Initial maximum Z for translation calculations. */
    private float initMaxZ;
    
    
    /**
     * Creates a confinement box with the specified bounds and floor level.
     */
    public ConfineBox(float minX, float maxX, float minZ, float maxZ, float floorY)
    {
        this.minX = this.initMinX = minX;
        this.maxX = this.initMaxX = maxX;
        this.minZ = this.initMinZ = minZ;
        this.maxZ = this.initMaxZ = maxZ;
        this.floorY = floorY;
    }
    
    
    /**
     * {@inheritDoc}
     *
     * If the particle is outside the XZ bounds, no constraint is applied.
     * Otherwise, if the particle is below floorY, pushes it up to floorY.
     */
    public final boolean constrain(SoftBody particles, int idx)
    {
        // Bounds are strict, so a particle exactly on an edge counts as outside, and its grounded
        // flag is left as it was.
        if(!(particles.vertices[idx + 4] > this.minX && particles.vertices[idx + 4] < this.maxX && particles.vertices[idx + 6] > this.minZ && particles.vertices[idx + 6] < this.maxZ))
        {
            return false;
        }
        
        if(particles.vertices[idx + 5] < this.floorY)
        {
            particles.vertices[idx + 5] = this.floorY;
            // Pulling the previous position toward the current one damps velocity. Friction 1
            // stops the particle; 0.25 keeps three quarters of its motion.
            particles.vertices[idx + 7] += (particles.vertices[idx + 4] - particles.vertices[idx + 7]) * particles.friction;
            particles.vertices[idx + 8] += (particles.vertices[idx + 5] - particles.vertices[idx + 8]) * particles.friction;
            particles.vertices[idx + 9] += (particles.vertices[idx + 6] - particles.vertices[idx + 9]) * particles.friction;
            // Each particle takes 10 floats, so idx / 10 is its particle number.
            particles.grounded[idx / 10] = true;
            
            // Returning true makes the world skip the remaining constraints for this particle.
            return true;
        }
        
        particles.grounded[idx / 10] = false;
        
        return false;
    }
    
    
    /**
     * {@inheritDoc}
     *
     * Translates the box bounds by the specified offset in the XZ plane.
     */
    public final void translate(int dx, int dz)
    {
        // Offsets apply to the initial bounds, so repeated calls do not accumulate.
        this.minX = this.initMinX + dx;
        this.maxX = this.initMaxX + dx;
        this.minZ = this.initMinZ + dz;
        this.maxZ = this.initMaxZ + dz;
    }
}
