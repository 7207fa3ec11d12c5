/*
 * Runs a timed collection course. points holds (UV row, x, z) triples. Every triple but the last
 * is a checkpoint, collected in any order when the player comes within 500 units in both X and Z.
 * After that, only the final point is shown and can be collected. advance drives a state machine
 * from the tick and the player position, getState turns it into a result code, and render draws
 * the remaining points as bobbing textured primitives. Reaching the tracker node's position ends
 * the run at once.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class Track extends Model {

	/**
	 * Each row gives the 8 UV values for one point. The row is picked by the first value of the
	 * point's triple, which must be 0 to 6.
	 */
	private static final int UV_TABLE[][] = {
		{ 200, 200, 0, 147, 205, 163, 221, 0 },
		{ 200, 200, 0, 129, 188, 145, 204, 0 },
		{ 200, 200, 0, 129, 205, 145, 221, 0 },
		{ 200, 200, 0, 129, 222, 145, 238, 0 },
		{ 200, 200, 0, 147, 222, 163, 238, 0 },
		{ 200, 200, 0, 129, 239, 145, 255, 0 },
		{ 200, 200, 0, 147, 239, 163, 255, 0 },
	};

	private static final int NO_INDICES[] = { 0 };

	/**
	 * vertices holds x, y, z for each displayed point; uvs holds 8 values per displayed point.
	 */
	private int points[], vertices[], uvs[];
	private short collected;
	private boolean[] collectedFlags;

	private Texture texture;

	private SceneNode tracker;
	private Vector3D trackerPos;

	/**
	 * 0 means not started, 1 collecting checkpoints, 2 only the final point left, 3 time ran out,
	 * 4 tracker reached. advance has no case for 3 or 4, so once there, now stops changing and
	 * getTime stays fixed.
	 */
	private short state = 0;
	private long startTime;
	private long now;
	public long duration;
	private long lastCollectTime;
	private short count;
	public boolean highlighted;

	public Track( final long _duration, final int[] _points, final Texture _texture, SceneNode _tracker ) {
		trackerPos = new Vector3D();
		duration = _duration;
		points = _points;
		count = (short)( points.length / 3 );

		// The final point is not shown at first. For example, 12 ints in points give count 4, 3
		// shown points, 9 vertex ints and 24 UV ints.
		vertices = new int[ 3*count - 3 ];
		uvs = new int[ 8*count - 8 ];

		for( int p = 0; p < (points.length/3) - 1; p++ ) {
			vertices[ 3*p + 0 ] = points[ 3*p + 1 ];
			vertices[ 3*p + 1 ] = 0;
			vertices[ 3*p + 2 ] = points[ 3*p + 2 ];
		}

		for( int t = 0; t < count - 1; t++ ) {
			uvs[ 8*t+0 ] = UV_TABLE[ points[ 3*t ] ][ 0 ];
			uvs[ 8*t+1 ] = UV_TABLE[ points[ 3*t ] ][ 1 ];
			uvs[ 8*t+2 ] = UV_TABLE[ points[ 3*t ] ][ 2 ];
			uvs[ 8*t+3 ] = UV_TABLE[ points[ 3*t ] ][ 3 ];
			uvs[ 8*t+4 ] = UV_TABLE[ points[ 3*t ] ][ 4 ];
			uvs[ 8*t+5 ] = UV_TABLE[ points[ 3*t ] ][ 5 ];
			uvs[ 8*t+6 ] = UV_TABLE[ points[ 3*t ] ][ 6 ];
			uvs[ 8*t+7 ] = UV_TABLE[ points[ 3*t ] ][ 7 ];
		}

		texture = _texture;
		tracker = _tracker;

		collectedFlags = new boolean[ count ];
		for( int f = 0; f < count; f++ )
			collectedFlags[ f ] = false;
		collected = 0;

		highlighted = false;
	}

	/**
	 * Tracker reached gives 3. With time left, it gives 0 if points remain and 1 if none do. Out
	 * of time with points left gives 2. Out of time with nothing left also falls through to 0.
	 */
	public final short getState() {
		if( state == 4 )
			return 3;
		else if( duration - now + startTime > 0 && count - collected > 0 )
			return 0;
		else if( duration - now + startTime > 0 && count - collected <= 0 )
			return 1;
		else if( duration - now + startTime <= 0 && count - collected > 0 )
			return 2;
		return 0;
	}

	/**
	 * The first call only records the start time; no collection happens on that tick.
	 */
	public final void advance( final long tick, final int x, final int z ) {
		switch( state ) {
			case 0:
				now = tick;
				startTime = tick;
				lastCollectTime = startTime;
				state = 1;
				break;

			case 1: // INTERMEDIATE
				now = tick;

				for( int p = 0; p < (count - 1); p++ ) {
					// The test is a square, not a circle, and the flag stops a checkpoint from
					// being counted twice.
					if( !collectedFlags[ p ] && Math.abs( x - points[ 3*p + 1 ] ) < 500 && Math.abs( z - points[ 3*p + 2 ] ) < 500 ) {
						collected++;
						highlighted = true;
						lastCollectTime = tick;
						collectedFlags[ p ] = true;
						// The displayed arrays are rebuilt from the uncollected checkpoints. With
						// count 4 and one collected, they hold 2 points: 6 vertex ints and 16 UV
						// ints.
						vertices = new int[ 3*( count - collected - 1 )];
						uvs = new int[ 8*( count - collected - 1 )];

						int vertexPtr = 0; int uvPtr = 0;

						for( int i = 0; i < (count - 1); i++ ) {
							if( !collectedFlags[ i ] ) {
								vertices[ vertexPtr++ ] = points[ 3*i + 1 ];
								vertices[ vertexPtr++ ] = 0;
								vertices[ vertexPtr++ ] = points[ 3*i + 2 ];

								uvs[ uvPtr++ ] = UV_TABLE[ points[ 3*i ] ][ 0 ];
								uvs[ uvPtr++ ] = UV_TABLE[ points[ 3*i ] ][ 1 ];
								uvs[ uvPtr++ ] = UV_TABLE[ points[ 3*i ] ][ 2 ];
								uvs[ uvPtr++ ] = UV_TABLE[ points[ 3*i ] ][ 3 ];
								uvs[ uvPtr++ ] = UV_TABLE[ points[ 3*i ] ][ 4 ];
								uvs[ uvPtr++ ] = UV_TABLE[ points[ 3*i ] ][ 5 ];
								uvs[ uvPtr++ ] = UV_TABLE[ points[ 3*i ] ][ 6 ];
								uvs[ uvPtr++ ] = UV_TABLE[ points[ 3*i ] ][ 7 ];
							}
						}
					}
				}

				// The highlight clears once more than 2000 tick units pass after the last
				// collection.
				if( tick - lastCollectTime > 2000 )
					highlighted = false;

				// Checks later in this call can replace state 3: collecting the last checkpoint
				// sets 2, and reaching the tracker sets 4.
				if( duration - now + startTime <= 0 ) {
					state = 3;
				}

				// With every checkpoint collected, only the final point is displayed, and the
				// state moves on to 2.
				if( collected == count - 1 ) {
					vertices = new int[ 3 ];
					uvs = new int[ 8 ];

					vertices[ 0 ] = points[ 3*( count - 1 ) + 1 ];
					vertices[ 1 ] = 0;
					vertices[ 2 ] = points[ 3*( count - 1 ) + 2 ];

					uvs[ 0 ] = UV_TABLE[ points[ 3*( count - 1 ) ] ][ 0 ];
					uvs[ 1 ] = UV_TABLE[ points[ 3*( count - 1 ) ] ][ 1 ];
					uvs[ 2 ] = UV_TABLE[ points[ 3*( count - 1 ) ] ][ 2 ];
					uvs[ 3 ] = UV_TABLE[ points[ 3*( count - 1 ) ] ][ 3 ];
					uvs[ 4 ] = UV_TABLE[ points[ 3*( count - 1 ) ] ][ 4 ];
					uvs[ 5 ] = UV_TABLE[ points[ 3*( count - 1 ) ] ][ 5 ];
					uvs[ 6 ] = UV_TABLE[ points[ 3*( count - 1 ) ] ][ 6 ];
					uvs[ 7 ] = UV_TABLE[ points[ 3*( count - 1 ) ] ][ 7 ];

					state = 2;
				}

				// getTranslation fills the reused trackerPos.
				trackerPos = tracker.getTranslation( trackerPos );
				if( Math.abs( x - trackerPos.x ) < 500 && Math.abs( z - trackerPos.z ) < 500 ) {
					state = 4;
				}
				break;

			case 2: // AWAITING FINAL
				now = tick;
				// Collecting the final point leaves the state at 2; getState then reports 1
				// through the counts while time remains.
				if( !collectedFlags[ count - 1 ] && Math.abs( x - points[ 3*( count - 1 ) + 1 ] ) < 500 && Math.abs( z - points[ 3*( count - 1 ) + 2 ] ) < 500 ) {
					collected++;
					highlighted = true;
					lastCollectTime = tick;
					collectedFlags[ count - 1 ] = true;
				}

				if( tick - lastCollectTime > 2000 )
					highlighted = false;

				if( duration - now + startTime <= 0 ) {
					state = 3;
				}

				trackerPos = tracker.getTranslation( trackerPos );
				if( Math.abs( x - trackerPos.x ) < 500 && Math.abs( z - trackerPos.z ) < 500 ) {
					state = 4;
				}
				break;
		}
	}

	/**
	 * The number of points left, including the final point.
	 */
	public final int getCount() { return count - collected; }
	/**
	 * The time left. It can go negative in the tick that sets state 3.
	 */
	public final long getTime() { return duration - now + startTime; }

	public final void render( final Camera c, final Graphics3D g, final Effect3D e ) {
		/** Breathing points */
		for( int p = 0; p < vertices.length/3; p++ ) {
			// The height depends only on now, so all points rise and fall together.
			vertices[ 3*p + 1 ] = 250 + ( Util3D.sin( (int)( now << 1 ) ) >> 5 );
		}

		// The camera's view is applied to its layout before drawing.
		c.layout.setAffineTrans( c.view );
		g.renderPrimitives( texture, 0, 0, c.layout, e, 83894288,
			vertices.length/3, vertices, NO_INDICES, uvs, NO_INDICES );
	}

	/**
	 * Returns the live array. It is replaced on each collection and its heights are rewritten on
	 * each render, so callers should fetch it again.
	 */
	public final int[] getPositions() {
		return vertices;
	}

}
