/*
 * Drives one Vehicle on a shared course in 50 ms ticks, the way held keys would, and checks gas,
 * steering, braking into reverse, waypoint routes, nitro bottles, the push-off between touching
 * cars and a world without a tile map. Each test starts from a new car at (8192, 50, 45056)
 * heading +x. drive applies steering first, then gas or brake, then update, then the world step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.mascotcapsule.micro3d.v3.Texture;

/** The player's car: a Vehicle on the course, driven by the race's 50 ms steps (RaceScene), with its route and nitro. */
public class VehicleTest {
	/**
	 * Built once and shared through tileMap by every test's world.
	 */
	private static final TileMap COURSE = CourseLoader.buildCourse(new Texture[] { null, null });

	private final SceneNode body = new NoOpActor();
	private final ParticleWorld world = new ParticleWorld();
	private final Vehicle car = new Vehicle(193.424f, 129.696f, 481.445f, 0.0f, 0.0f, 0.0f, body, new NoOpActor());

	public VehicleTest() {
		world.tileMap = COURSE;
		car.addTo(world);
		world.resetParticles();
		car.placeAt(8192, 50, 45056, 1024); // on the long x road of row 11, heading +x
	}

	private static final int GAS = 1, BRAKE = 2, LEFT = 4, RIGHT = 8;

	/**
	 * Returns the x gained over all ticks. It is negative when the car moves back, as in reverse.
	 * Gas wins over brake when both flags are set.
	 */
	private int drive(int keys, int ticks) {
		int x = body.getX();
		for (int t = 0; t < ticks; t++) {
			if ((keys & LEFT) != 0) car.steerLeft(50L);
			if ((keys & RIGHT) != 0) car.steerRight(50L);
			if ((keys & GAS) != 0) car.accelerate(50L);
			else if ((keys & BRAKE) != 0) car.brake(50L);
			car.update(50L);
			world.step(50L);
		}
		return body.getX() - x;
	}

	@Test
	public void gasDrivesForwardBrakeStopsAndReversesSteeringTurns() {
		assertTrue(drive(GAS, 40) > 500);
		// With the heading along +x, m22 stays near 0 (4096 would mean along z).
		assertEquals("straight on", 0, body.transform.m22, 50);
		drive(GAS | LEFT, 10);
		assertTrue("left turns towards the car's own +x side (-z here)", body.transform.m22 < -500);
		drive(GAS | RIGHT, 20);
		assertTrue("right turns the other way", body.transform.m22 > 0);
		drive(BRAKE, 20);
		// The first 20 brake ticks only stop the car. The second 20 must take it back by more than
		// 300.
		assertTrue("braking held on reverses", drive(BRAKE, 20) < -300);
	}

	@Test
	public void theOneWayFlagShowsWhileTheNextWaypointIsBehind() {
		// A waypoint at x 0 lies behind the car at x 8192 heading +x, so onRoute turns false. The
		// waypoint at 20480 lies ahead.
		car.setWaypoints(new int[] { 0, 0, 45056 });
		drive(0, 1);
		assertFalse(car.onRoute);
		car.setWaypoints(new int[] { 20480, 0, 45056 });
		drive(0, 1);
		assertTrue(car.onRoute);
	}

	@Test
	public void theRouteAdvancesWithinReachOfEachWaypointToItsEnd() {
		car.setWaypoints(new int[] { 8192, 0, 45056, 16384, 0, 45056 });
		int before = car.distanceToWaypoint();
		drive(0, 1);
		// waypointIndex counts array slots, three per waypoint, so 3 means the first waypoint has
		// been passed.
		assertEquals("the first waypoint is where the car stands", 3, car.waypointIndex);
		assertTrue("further along scores lower", car.distanceToWaypoint() < before);
		drive(GAS, 60);
		assertFalse(car.isFinished());
		// Single ticks, so the loop stops on the first finished one and the position is checked
		// right there.
		for (int t = 0; t < 300 && !car.isFinished(); t++) {
			drive(GAS, 1);
		}
		assertTrue("finished within reach of the last one", car.isFinished() && body.getX() > 16384 - 1500);
		assertEquals(0, car.distanceToWaypoint());
	}

	@Test
	public void aBankedNitroBoostsOnceAtATime() {
		car.setPendingBoosts(2);
		drive(GAS, 80); // top speed
		// The x gained in 10 ticks at top speed is the baseline the boost must beat by 150.
		int normal = drive(GAS, 10);
		car.startBoost();
		assertEquals(1, car.getPendingBoosts());
		int boosted = drive(GAS, 10);
		assertTrue(normal + " then " + boosted, boosted > normal + 150);
		car.startBoost();
		assertEquals("no second bottle while one burns", 1, car.getPendingBoosts());
		drive(GAS, 30); // the 40 ticks of the boost end
		car.startBoost();
		assertEquals(0, car.getPendingBoosts());
		drive(GAS, 40);
		car.startBoost();
		assertEquals("none left: nothing happens", 0, car.getPendingBoosts());
	}

	@Test
	public void aCarWhoseRearIsInTheOtherCarsFrontIsPushedOff() {
		SceneNode aheadBody = new NoOpActor();
		Vehicle ahead = new Vehicle(193.424f, 129.696f, 481.445f, 0.0f, 0.0f, 0.0f, aheadBody, new NoOpActor());
		ahead.addTo(world);
		world.resetParticles();
		car.placeAt(8192, 50, 45056, 1024);
		ahead.placeAt(8192 + 400, 50, 45056, 1024); // both 481 long: 80 into the front end
		// The world steps before either update, so the gap read below is what the contact left.
		world.step(50L);
		car.update(50L);
		ahead.update(50L);
		// More than 420 means the cars moved apart from their placed gap of 400.
		assertTrue("gap " + (aheadBody.getX() - body.getX()), aheadBody.getX() - body.getX() > 420);
	}

	@Test
	public void aWorldOfBodiesWithoutContactsSteps() {
		ParticleWorld bare = new ParticleWorld();
		SoftBody stone = new SoftBody(new float[] { 1f, 0f, 0f, 0f, 0f, 1000f, 0f, 0f, 1000f, 0f }, 0.2f, null);
		bare.addParticle(stone);
		// bare has no tileMap set, so this checks that a step runs without one. Index 5 starts at
		// 1000.
		bare.step(50L);
		assertTrue("it falls", stone.vertices[5] < 1000f);
	}
}
