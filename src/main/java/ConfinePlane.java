/**
 * Keeps particles above a sloped plane inside an XZ rectangle. The constructor builds a unit
 * normal from a base point and two more points, then stores the plane as slopes over Y. That lets
 * constrain compare a particle's height with the plane's height at its X and Z. Tile iteration
 * calls translate to shift the bounds and the plane before constrain runs. A true return after a
 * correction ends the remaining constraint checks for that particle.
 */
public final class ConfinePlane implements Constraint
{
	private float minX, initMinX;
	private float maxX, initMaxX;
	private float minZ, initMinZ;
	private float maxZ, initMaxZ;
	private float slopeZ, slopeX;
	private float planeD;
	private float normalX;
	private float normalY;
	private float normalZ;
	private float pointX;
	private float pointY;
	private float pointZ;
	
	
	public ConfinePlane(float minX, float maxX, float minZ, float maxZ, float pointX, float pointY, float pointZ, float x1, float y1, float z1, float x2, float y2, float z2)
	{
		this.minX = this.initMinX = minX;
		this.maxX = this.initMaxX = maxX;
		this.minZ = this.initMinZ = minZ;
		this.maxZ = this.initMaxZ = maxZ;
		this.pointX = pointX;
		this.pointY = pointY;
		this.pointZ = pointZ;
		// Plane normal from the cross product of two edges through the base point
		this.normalX = (y1 - pointY) * (z2 - pointZ) - (z1 - pointZ) * (y2 - pointY);
		this.normalY = (z1 - pointZ) * (x2 - pointX) - (x1 - pointX) * (z2 - pointZ);
		this.normalZ = (x1 - pointX) * (y2 - pointY) - (y1 - pointY) * (x2 - pointX);
		
		float length = (float)Math.sqrt((double)(this.normalX * this.normalX + this.normalY * this.normalY + this.normalZ * this.normalZ));
		
		this.normalX /= length;
		this.normalY /= length;
		this.normalZ /= length;
		// planeD and both slopes divide by normalY. With them, the distance computed in constrain
		// equals the particle's Y minus the plane's height at its X and Z. Swapping the two edge
		// points flips the normal but leaves these three values unchanged.
		this.planeD = (-this.normalX * this.pointX - pointY * this.normalY - this.normalZ * this.pointZ) / this.normalY;
		this.slopeX = this.normalX / this.normalY;
		this.slopeZ = this.normalZ / this.normalY;
	}
	
	
	public final boolean constrain(SoftBody particles, int idx)
	{
		if(!(particles.vertices[idx + 4] > this.minX && particles.vertices[idx + 4] < this.maxX && particles.vertices[idx + 6] > this.minZ && particles.vertices[idx + 6] < this.maxZ))
		{
			return false;
		}
		
		// Example: a flat plane at y = 100 has zero slopes and planeD = -100, so a particle at y =
		// 90 gets distance -10 and is corrected.
		float distance = this.slopeX * particles.vertices[idx + 4] + particles.vertices[idx + 5] + this.slopeZ * particles.vertices[idx + 6] + this.planeD;
		
		if(!(distance < 0))
		{
			particles.grounded[idx / 10] = false;
			
			return false;
		}
		
		particles.grounded[idx / 10] = true;
		// The correction moves along the stored normal, so the order of the two edge points given
		// to the constructor decides which way it pushes.
		particles.vertices[idx + 4] += distance * this.normalX;
		particles.vertices[idx + 5] += distance * this.normalY;
		particles.vertices[idx + 6] += distance * this.normalZ;
		// Pulling the previous position toward the current one damps the Verlet velocity; with
		// friction 0.5, x going from 80 to 100 keeps a velocity of 10 instead of 20.
		particles.vertices[idx + 7] += (particles.vertices[idx + 4] - particles.vertices[idx + 7]) * particles.friction;
		particles.vertices[idx + 8] += (particles.vertices[idx + 5] - particles.vertices[idx + 8]) * particles.friction;
		particles.vertices[idx + 9] += (particles.vertices[idx + 6] - particles.vertices[idx + 9]) * particles.friction;
		
		return true;
	}
	
	public final void translate(int dx, int dz)
	{
		this.minX = this.initMinX + dx;
		this.maxX = this.initMaxX + dx;
		this.minZ = this.initMinZ + dz;
		this.maxZ = this.initMaxZ + dz;
		// Offsets apply to the initial bounds and base point rather than adding up, so repeated
		// calls with the same offset give the same plane.
		this.planeD = (-this.normalX * (this.pointX + dx) - this.pointY * this.normalY - this.normalZ * (this.pointZ + dz)) / this.normalY;
	}
}
