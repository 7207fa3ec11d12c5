public final class ConfineRect implements Constraint
{
	private float minX, initMinX;
	private float maxX, initMaxX;
	private float minY, initMinY;
	private float maxY, initMaxY;
	
	
	public ConfineRect(float minX, float maxX, float minY, float maxY)
	{
		this.minX = this.initMinX = minX;
		this.maxX = this.initMaxX = maxX;
		this.minY = this.initMinY = minY;
		this.maxY = this.initMaxY = maxY;
	}
	
	
	public final boolean constrain(SoftBody particles, int idx)
	{
		if(!(particles.vertices[idx + 4] > this.minX && particles.vertices[idx + 4] < this.maxX && particles.vertices[idx + 6] > this.minY && particles.vertices[idx + 6] < this.maxY))
		{
			return false;
		}
		
		// Push the particle out through the nearest edge of the rectangle
		if(Math.min(particles.vertices[idx + 4] - this.minX, this.maxX - particles.vertices[idx + 4]) < Math.min(particles.vertices[idx + 6] - this.minY, this.maxY - particles.vertices[idx + 6]))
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
		else if(particles.vertices[idx + 6] - this.minY < this.maxY - particles.vertices[idx + 6])
		{
			particles.vertices[idx + 6] = this.minY;
		}
		else
		{
			particles.vertices[idx + 6] = this.maxY;
		}
		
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
		this.minY = this.initMinY + dz;
		this.maxY = this.initMaxY + dz;
	}
}
