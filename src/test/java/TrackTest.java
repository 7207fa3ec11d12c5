import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Track: the checkpoint run against time of modes 1, 3, 5 and 7, with its police car. */
public class TrackTest {
	// one checkpoint (sign 6) at (45056, 40960), then the final one (sign 0) at (28672, 28672), as in level 1
	private final SceneNode police = new FigureNode(null, 500);
	/**
	 * Limit 80000 ms. The checkpoints are (sign, x, z) triples, and the last one is the final
	 * point.
	 */
	private final Track track = new Track(80000L, new int[] { 6, 45056, 40960, 0, 28672, 28672 }, null, police);

	public TrackTest() {
		police.setTranslation(4096, 0, 4096);
		track.advance(1000L, 0, 0); // the clock starts
	}

	@Test
	public void collectingEveryCheckpointThenTheLastInTimeWins() {
		track.advance(2000L, 28672 + 100, 28672); // the last one counts only after the others
		assertEquals(0, track.getState());
		assertEquals(2, track.getCount());

		// 400 off on each axis is within reach.
		track.advance(3000L, 45056 + 400, 40960 - 400);
		assertEquals(1, track.getCount());
		assertTrue(track.highlighted);
		assertEquals(28672, track.getPositions()[0]); // the minimap now marks only the last one
		assertEquals(3, track.getPositions().length);

		track.advance(9000L, 45056, 40960);
		assertTrue("the checkpoint banner goes after 2 s", !track.highlighted);
		track.advance(10000L, 28672, 28672 - 499);
		assertEquals(1, track.getState());
		// Started at 1000 and finished at 10000: 9000 ms taken, 71000 left.
		assertEquals(80000L - 9000L, track.getTime());
	}

	@Test
	public void timeRunningOutLoses() {
		track.advance(3000L, 45056, 40960);
		// 80999 is 79999 ms after the start, still inside the limit; 81000 reaches it.
		track.advance(80999L, 0, 0);
		assertEquals(0, track.getState());
		track.advance(81000L, 0, 0);
		assertEquals(2, track.getState());
	}

	@Test
	public void touchingThePoliceCarIsCaught() {
		// 600 off along x is not caught; 450 off on both axes is.
		track.advance(2000L, 4096 + 600, 4096);
		assertEquals(0, track.getState());
		track.advance(3000L, 4096 + 450, 4096 - 450);
		assertEquals(3, track.getState());
	}

	@Test
	public void theLastCheckpointCountsOnceHoweverLongThePlayerStaysOnIt() {
		track.advance(2000L, 45056, 40960);
		for (long t = 3000L; t < 3200L; t += 50L) {
			track.advance(t, 28672, 28672);
		}
		assertEquals(1, track.getState());
		assertEquals(0, track.getCount());
	}
}
