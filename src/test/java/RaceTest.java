import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import com.mascotcapsule.micro3d.v3.Vector3D;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Races of the career (RaceScene with StageLoader), started from the car screen as the level list does. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
	/**
	 * One game is booted for the whole class and the tests run on it in name order, a_ to e_.
	 * Stored progress carries over, so d_ expects the stars b_ already won.
	 */
	private static GameView view;
	private static GameEngine engine;
	private static RaceScene race;

	@BeforeClass
	public static void boot() {
		MenuDriver.boot();
		view = MenuDriver.view;
		engine = (GameEngine) Emulator.get(view, "game");
		race = (RaceScene) Emulator.get(view, "raceScreen");
		Emulator.await("the menu after the splash", () -> current() == Emulator.get(view, "menuScreen"));
	}

	private static Object current() {
		return Emulator.get(engine, "current");
	}

	private static int flags() {
		return (Integer) Emulator.get(race, "stateFlags");
	}

	private static Object camera() {
		return Emulator.get(race, "activeCamera");
	}

	/** Chooses the level as its entry in the level list does, takes the first car with F2 and goes through the briefing. */
	private static void startLevel(int level) {
		CarSelectScreen2 cars = (CarSelectScreen2) Emulator.get(view, "carScreen");
		// The level, the story's selection and the switch to the car screen are all set under the
		// view's lock, as place() also does.
		synchronized (view) {
			race.cupLevel = (short) level;
			((GameState) Emulator.get(view, "storyScreen")).select(level, true);
			cars.hasPendingSelection = false;
			engine.setScreen(cars);
		}
		MenuDriver.cars();
		// F2 takes the car and then each briefing slot (one to three, see StoryTest). Eight
		// presses leave room for missed presses, and the loop stops once the race is current.
		for (int i = 0; i < 8 && current() != race; i++) {
			Emulator.press(-7);
		}
		Emulator.await("the race", () -> current() == race && Emulator.get(race, "cameraPosition") != null);
		// Level 0 is free drive with no overview or count-down, so a_ reads its flags at once.
		if (level > 0) {
			assertEquals("the overview of the start", 2, flags());
			Emulator.press(-5); // Enter: 3-2-1-go
			assertEquals(4, flags());
			Emulator.await("the start", () -> flags() > 4);
		}
	}

	/** Presses the key until cond holds: the race takes a key again 10 frames after it took it, so a press may count twice. */
	private static void pressUntil(int key, BooleanSupplier cond) {
		for (int i = 0; i < 6 && !cond.getAsBoolean(); i++) {
			Emulator.press(key);
		}
		assertTrue(cond.getAsBoolean());
	}

	/** Puts the player's car at (x, z), heading along angle (4096 a full turn). */
	private static void place(int x, int z, int angle) {
		synchronized (view) {
			StageLoader.player.placeAt(x, 50, z, angle);
		}
	}

	@Test
	public void a_freeDriveAcceleratesSwitchesCameraPausesAndGoesBackToTheMenu() {
		startLevel(0);
		assertEquals(512, flags());
		assertEquals(7, StageLoader.traffic.length);
		Vector3D start = StageLoader.carNodes[0].getTranslation(new Vector3D());
		Emulator.hold(-1, 1000); // Up
		Vector3D moved = StageLoader.carNodes[0].getTranslation(new Vector3D());
		assertTrue(Math.abs(moved.x - start.x) + Math.abs(moved.z - start.z) > 100);

		Object chase = camera();
		pressUntil(57, () -> camera() == Emulator.get(race, "bonnetCamera")); // GAME_D: the bonnet camera and back
		pressUntil(57, () -> camera() == chase);
		pressUntil(-7, () -> (Boolean) Emulator.get(race, "paused")); // F2 pauses and resumes
		pressUntil(-7, () -> !(Boolean) Emulator.get(race, "paused"));
		pressUntil(-6, () -> current() == Emulator.get(view, "menuScreen")); // F1: the menu
	}

	@Test
	public void b_collectingTheCheckpointsInTimeWinsTheLevelAndOpensTheNext() {
		startLevel(1);
		assertEquals(1024, flags());
		// Level 1's checkpoint and then its final point, the same coordinates TrackTest uses.
		// Placing the car on each is enough.
		place(45056, 40960, 0);
		Emulator.await("the checkpoint", () -> StageLoader.course.getCount() == 1);
		place(28672, 28672, 0);
		Emulator.await("the won banner", () -> flags() == 8);
		assertEquals(2, GameStorage.stars);
		// Level 1's time is stored at index 0 and must lie within its 80000 ms limit.
		assertTrue(GameStorage.bestTimes[0] > 0 && GameStorage.bestTimes[0] < 80000L);
		Emulator.press(-7); // F2: the debriefing
		Emulator.await("the story screen", () -> current() == Emulator.get(view, "storyScreen"));
	}

	@Test
	public void c_touchingThePoliceCarLosesAndF2GoesBackToTheCarScreen() {
		startLevel(3);
		place(StageLoader.carNodes[7].getX(), StageLoader.carNodes[7].getZ(), 0);
		Emulator.await("the caught banner", () -> flags() == 16);
		assertEquals(3, StageLoader.course.getState());
		Emulator.press(-7);
		Emulator.await("the car screen", () -> current() == Emulator.get(view, "carScreen"));
	}

	@Test
	public void d_duelWithNitroOneWaySignAndOpponentsEndsInTheReplay() {
		startLevel(6);
		assertEquals(2048, flags());
		assertEquals(3, StageLoader.player.getPendingBoosts());
		Emulator.press(-5); // Enter fires a nitro
		assertEquals(2, StageLoader.player.getPendingBoosts());

		// Waypoints are x, y, z triples, so the second one is at route[3] and route[5]. Angle 2048
		// is half a full turn.
		int[] route = StageLoader.player.waypoints;
		place(route[3], route[5], 2048); // facing away from the next waypoint
		Emulator.await("the one-way sign", () -> !StageLoader.player.onRoute);
		for (int i = 3; i < route.length; i += 3) {
			int next = i;
			place(route[i], route[i + 2], 0);
			Emulator.await("waypoint " + i / 3, () -> StageLoader.player.waypointIndex > next || flags() == 8);
		}
		Emulator.await("the won banner", () -> flags() == 8);
		assertEquals(38.0f, StageLoader.opponents[0].maxSpeed, 0f); // far behind: it speeds up
		assertEquals(7, GameStorage.stars);
		// Best times are kept at level - 1: level 6 at index 5, as level 1 at index 0 in b_.
		assertEquals(StageLoader.course.getTime(), GameStorage.bestTimes[5]);

		Emulator.await("the replay", () -> flags() == 32);
		Object first = camera();
		assertSame(Emulator.get(race, "startCamera"), first);
		int x = StageLoader.carNodes[0].getX(), z = StageLoader.carNodes[0].getZ();
		Emulator.await("the player's car to replay its run", () -> StageLoader.carNodes[0].getX() != x || StageLoader.carNodes[0].getZ() != z);
		Emulator.await("the next replay camera", () -> camera() != first);
		Emulator.press(-7);
		Emulator.await("the story screen", () -> current() == Emulator.get(view, "storyScreen"));
	}

	@Test
	public void e_nitroLeftFromADuelDoesNotStopAnEarlierLevel() {
		// A nitro fired at level 8 is still burning when startLevel(1) leaves that level.
		startLevel(8);
		Emulator.press(-5); // a nitro burns as the level is left
		startLevel(1);
		Emulator.press(-5);
		long clock = (Long) Emulator.get(race, "elapsedTotal");
		Emulator.await("the race to go on", () -> (Long) Emulator.get(race, "elapsedTotal") > clock + 500);
	}
}
