/**
 * Pushes a soft-body vertex that lies strictly inside an X/Z box out to one chosen face, then
 * damps it by pulling its stored previous position toward its new one by the body's friction. The
 * hit is recorded in body.collided. translate places the box at an offset from the bounds given at
 * construction.
 */
public final class BoundsConstraint implements Constraint {

	private float minX, maxX, minZ, maxZ;
	private float initMinX, initMaxX, initMinZ, initMaxZ;
	private short side = 0;

	public BoundsConstraint( final float _minX, final float _maxX, final float _minZ, final float _maxZ, final short _side ) {
		minX = _minX; initMinX = _minX;
		maxX = _maxX; initMaxX = _maxX;
		minZ = _minZ; initMinZ = _minZ;
		maxZ = _maxZ; initMaxZ = _maxZ;
		side = _side;
	}

	public final boolean constrain( final SoftBody body, final int vertexIndex ) {
		// Offsets 4 and 6 are the vertex's current X and Z. The comparisons are strict, so a
		// vertex exactly on an edge counts as outside and is left alone.
		if( body.vertices[ vertexIndex + 0x04 ] > minX &&
			body.vertices[ vertexIndex + 0x04 ] < maxX &&
			body.vertices[ vertexIndex + 0x06 ] > minZ &&
			body.vertices[ vertexIndex + 0x06 ] < maxZ ) {
			// A side value outside 0 to 3 moves nothing, but friction and the collided flag still
			// apply.
			switch( side ) {
				case 0: body.vertices[ vertexIndex + 0x04 ] = minX; break;
				case 1: body.vertices[ vertexIndex + 0x04 ] = maxX; break;
				case 2: body.vertices[ vertexIndex + 0x06 ] = minZ; break;
				case 3: body.vertices[ vertexIndex + 0x06 ] = maxZ; break;
			}

			/** Pull the previous position towards the pushed-out one */
			body.vertices[ vertexIndex + 0x07 ] += ( body.vertices[ vertexIndex + 0x04 ] - body.vertices[ vertexIndex + 0x07 ] ) * body.friction;
			body.vertices[ vertexIndex + 0x08 ] += ( body.vertices[ vertexIndex + 0x05 ] - body.vertices[ vertexIndex + 0x08 ] ) * body.friction;
			body.vertices[ vertexIndex + 0x09 ] += ( body.vertices[ vertexIndex + 0x06 ] - body.vertices[ vertexIndex + 0x09 ] ) * body.friction;

			body.collided = true;
			return false;
		}

		return false;
	}

	public void translate(int dx, int dz) {
		// Offsets are taken from the initial bounds, so they do not add up: with initMinX 100,
		// calling translate(50, 0) twice gives minX 150, not 200.
		minX = initMinX+dx;
		maxX = initMaxX+dx;
		minZ = initMinZ+dz;
		maxZ = initMaxZ+dz;
	}
}
