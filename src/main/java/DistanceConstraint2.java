/**
 * Holds pairs of soft-body vertices near their rest separation. links stores vertex base indices
 * two per link. saveLengths must run first: it measures rest positions at offsets 1 to 3 and
 * stores squared lengths. relax then moves current positions at offsets 4 to 6 with a
 * square-root-free approximation, weighting each end by its value at offset 0.
 */
public final class DistanceConstraint2 {

	private SoftBody body;
	private int[] links;
	private int linkCount;
	private float[] restLengths;

	public DistanceConstraint2( final SoftBody _body, final int[] _links ) {
		body = _body;
		links = _links;
		// An odd trailing index in links is ignored.
		linkCount = _links.length / 2;
		restLengths = new float[ linkCount ];
	}


	public final void saveLengths() {
		for ( int i = 0; i < linkCount; i++ ) {
			float u = body.vertices[ links[ 2*i + 0] + 0x01 ] - body.vertices[ links[ 2*i + 1 ] + 0x01 ];
			float v = body.vertices[ links[ 2*i + 0] + 0x02 ] - body.vertices[ links[ 2*i + 1 ] + 0x02 ];
			float w = body.vertices[ links[ 2*i + 0] + 0x03 ] - body.vertices[ links[ 2*i + 1 ] + 0x03 ];
			restLengths[ i ] = (float)Math.sqrt( u*u + v*v + w*w );
			// The length is stored squared so that relax never needs a square root.
			restLengths[ i ] *= restLengths[ i ];
		}
	}


	public final void relax() {
		int i = 0;

		for( int l = 0; l < linkCount; l++ ){
			float u = body.vertices[ links[ i+1 ] + 0x04 ] - body.vertices[ links[ i ] + 0x04 ];
			float v = body.vertices[ links[ i+1 ] + 0x05 ] - body.vertices[ links[ i ] + 0x05 ];
			float w = body.vertices[ links[ i+1 ] + 0x06 ] - body.vertices[ links[ i ] + 0x06 ];

			float relLen2 = ( u*u + v*v + w*w + restLengths[ l ] );
			float restLen = restLengths[ l ];
			// f2 = r²/(d²+r²) − 0.5 is zero at rest length, positive when the link is too short
			// and negative when too long. For example, with r² = 4: d² = 4 gives 0, and d² = 0
			// gives 0.5.
			float f2 = ( restLen / relLen2 ) - 0.5f;
			float m1 = body.vertices[ links[ i ]+0 ];
			float m2 = body.vertices[ links[ i+1 ]+0 ];
			// The pair's mean weight divides the push, and each end's own weight scales its share,
			// so a vertex whose offset-0 value is 0 does not move.
			f2 /= ( 0.5f*( m1 + m2 ) );

			body.vertices[ links[ i ] + 0x04 ] -= f2 * u * m1;
			body.vertices[ links[ i ] + 0x05 ] -= f2 * v * m1;
			body.vertices[ links[ i ] + 0x06 ] -= f2 * w * m1;
			body.vertices[ links[ i+1 ] + 0x04 ] += f2 * u * m2;
			body.vertices[ links[ i+1 ] + 0x05 ] += f2 * v * m2;
			body.vertices[ links[ i+1 ] + 0x06 ] += f2 * w * m2;

			// Each link takes two entries in links.
			i+=2;
 		}
	}
}
