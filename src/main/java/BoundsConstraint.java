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

	public final boolean constrain( final SoftBody b, final int vertexIndex ) {
		if( b.vertices[ vertexIndex + 0x04 ] > minX &&
			b.vertices[ vertexIndex + 0x04 ] < maxX &&
			b.vertices[ vertexIndex + 0x06 ] > minZ &&
			b.vertices[ vertexIndex + 0x06 ] < maxZ ) {
			switch( side ) {
				case 0: b.vertices[ vertexIndex + 0x04 ] = minX; break;
				case 1: b.vertices[ vertexIndex + 0x04 ] = maxX; break;
				case 2: b.vertices[ vertexIndex + 0x06 ] = minZ; break;
				case 3: b.vertices[ vertexIndex + 0x06 ] = maxZ; break;
			}

			/** Pull the previous position towards the pushed-out one */
			b.vertices[ vertexIndex + 0x07 ] += ( b.vertices[ vertexIndex + 0x04 ] - b.vertices[ vertexIndex + 0x07 ] ) * b.friction;
			b.vertices[ vertexIndex + 0x08 ] += ( b.vertices[ vertexIndex + 0x05 ] - b.vertices[ vertexIndex + 0x08 ] ) * b.friction;
			b.vertices[ vertexIndex + 0x09 ] += ( b.vertices[ vertexIndex + 0x06 ] - b.vertices[ vertexIndex + 0x09 ] ) * b.friction;

			b.collided = true;
			return false;
		}

		return false;
	}

	public void translate(int dx, int dz) {
		minX = initMinX+dx;
		maxX = initMaxX+dx;
		minZ = initMinZ+dz;
		maxZ = initMaxZ+dz;
	}
}
