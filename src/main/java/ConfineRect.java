/**
 * Treats an XZ rectangle as a solid column: a particle strictly inside it is pushed out through
 * the nearest edge, and its Y is left as is. constrain always returns false, so later constraints
 * still run for the same particle, and it marks the body as collided.
 */
public final class ConfineRect implements Constraint
{
	private float minX, initMinX;
	private float maxX, initMaxX;
	private float minZ, initMinZ;
	private float maxZ, initMaxZ;
	
	
	public ConfineRect(float minX, float maxX, float minZ, float maxZ)
	{
		this.minX = this.initMinX = minX;
		this.maxX = this.initMaxX = maxX;
		this.minZ = this.initMinZ = minZ;
		this.maxZ = this.initMaxZ = maxZ;
	}
	
	
	public final boolean constrain(SoftBody particles, int idx)
	{
		if(!(particles.vertices[idx + 4] > this.minX && particles.vertices[idx + 4] < this.maxX && particles.vertices[idx + 6] > this.minZ && particles.vertices[idx + 6] < this.maxZ))
		{
			return false;
		}
		
		// Push the particle out through the nearest edge of the rectangle
		if(Math.min(particles.vertices[idx + 4] - this.minX, this.maxX - particles.vertices[idx + 4]) < Math.min(particles.vertices[idx + 6] - this.minZ, this.maxZ - particles.vertices[idx + 6]))
		{
			if(particles.vertices[idx + 4] - this.minX < this.maxX - particles.vertices[idx + 4])
			{
				particles.vertices[idx + 4] = this.minX;
			}
			else
			{
				particles.vertices[idx + 4] = this.maxX;
			}
		}
		else if(particles.vertices[idx + 6] - this.minZ < this.maxZ - particles.vertices[idx + 6])
		{
			particles.vertices[idx + 6] = this.minZ;
		}
		else
		{
			particles.vertices[idx + 6] = this.maxZ;
		}
		
		// Damping still applies to all three axes, including Y, which the push never changes.
		particles.vertices[idx + 7] += (particles.vertices[idx + 4] - particles.vertices[idx + 7]) * particles.friction;
		particles.vertices[idx + 8] += (particles.vertices[idx + 5] - particles.vertices[idx + 8]) * particles.friction;
		particles.vertices[idx + 9] += (particles.vertices[idx + 6] - particles.vertices[idx + 9]) * particles.friction;
		particles.collided = true;
		
		return false;
	}
	
	
	public final void translate(int dx, int dz)
	{
		this.minX = this.initMinX + dx;
		this.maxX = this.initMaxX + dx;
		this.minZ = this.initMinZ + dz;
		this.maxZ = this.initMaxZ + dz;
	}
}
