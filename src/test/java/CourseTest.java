/*
 * Checks Course's duel between a Vehicle player and one PathFollower opponent on a one-point
 * route. Cars are placed by hand and the clock is advanced by hand. The asserts cover the
 * opponent's speed cap, the state (0 before anyone counts, 1 when the player ends first, 2 when
 * the opponent did) and the stopped time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Course: the duel of modes 2, 4, 6 and 8 (the player's car against an opponent along one route). */
public class CourseTest {
	private static final int[] ROUTE = { 0, 0, 40960 }; // the goal
	private final Vehicle player = new Vehicle(160.739f, 106.912f, 400.678f, 0f, 0f, 0f, new FigureNode(null, 500), null);
	private final PathFollower opponent = new PathFollower(149.281f, 111.912f, 402.111f, 0, 0, 0, new FigureNode(null, 500), null, ROUTE);
	private final Course course;

	public CourseTest() {
		ResourceLoader.loaderClass = CourseTest.class; // resources from the class path, as the MIDlet's loader finds them
		player.setWaypoints(ROUTE);
		course = new Course(new int[] { 0, 0, 0, 10 }, new int[] { 0, 0, 0, 0, 40960, 0 }, null, new PathFollower[] { opponent }, player, new ParticleWorld());
		// Sets the course clock to 1000 ms. Later advances step it 50 ms at a time, and a finish
		// time counts from this value.
		course.advance(1000L, 0, 0);
	}

	@Test
	public void opponentSlowsDownAheadAndSpeedsUpBehind() {
		opponent.placeAtStart(0, 0, 0); // at the goal
		player.placeAt(0, 50, 40960 - 8000, 0);
		// With the opponent at the goal and the player 8000 units short of it, the cap drops to
		// 22. Level with the goal it is 33, and with the opponent 3000 behind it is 38.
		course.advance(1050L, 0, 0);
		assertEquals(22.0f, opponent.maxSpeed, 0f);

		player.placeAt(0, 50, 40960, 0);
		course.advance(1100L, 0, 0);
		assertEquals(33.0f, opponent.maxSpeed, 0f);

		opponent.placeAtStart(0, -3000, 0);
		course.advance(1150L, 0, 0);
		assertEquals(38.0f, opponent.maxSpeed, 0f);
	}

	@Test
	public void endingTheRouteFirstWinsAndStopsTheClock() {
		course.advance(3000L, 0, 0);
		player.placeAt(0, 50, 40960, 0);
		player.update(50L);
		assertEquals(1, course.getState());
		opponent.placeAtStart(0, 0, 0);
		opponent.step();
		assertEquals(1, course.getState());
		course.advance(5000L, 0, 0);
		// Started at 1000 and finished at 3000 gives 2000 ms, which the later advance to 5000
		// leaves unchanged.
		assertEquals(2000L, course.getTime());
	}

	@Test
	public void theOpponentEndingFirstLosesOnceThePlayerArrives() {
		opponent.placeAtStart(0, 0, 0);
		opponent.step();
		assertTrue(opponent.isFinished());
		assertEquals(0, course.getState());
		player.placeAt(0, 50, 40960, 0);
		player.update(50L);
		assertEquals(2, course.getState());
	}
}
