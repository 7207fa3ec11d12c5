import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/** The car screen (CarSelectScreen2): hue, brightness, the four cars with their locks, F2 takes car and paint. */
public class CarScreenTest {
	private static CarSelectScreen2 screen;

	private static float marker(String name) {
		return (Float) Emulator.get(screen, name);
	}

	private static int car() {
		return (Integer) Emulator.get(screen, "selectedIndex");
	}

	/** Presses the key once the screen takes keys; an arrow or Enter is tapped: the canvas latches it for one frame, so it counts once. */
	private static void key(int key) {
		MenuDriver.cars();
		// F1 and F2 are held 120 ms so a frame, at most every 50 ms, sees them.
		Emulator.hold(key, key == -6 || key == -7 ? 120 : 0);
	}

	/** Presses the key until cond holds: the check may come before the frame that takes the key. */
	private static void pressUntil(int key, BooleanSupplier cond) {
		// At most 8 presses before the check fails.
		for (int i = 0; i < 8 && !cond.getAsBoolean(); i++) {
			key(key);
		}
		assertTrue(cond.getAsBoolean());
	}

	private static void openFreeDrive() {
		MenuDriver.open(0, 1); // the level list
		MenuDriver.select(14); // level 0, free drive
		MenuDriver.cars();
	}

	@Test
	public void keysPaintTheCarAndF2StoresItForTheRace() {
		MenuDriver.boot();
		screen = (CarSelectScreen2) Emulator.get(MenuDriver.view, "carScreen");
		MenuDriver.awaitMenu();
		openFreeDrive();
		// Leaving and opening again loads the screen afresh from the stored paint.
		key(-6); // F1: back to the menu
		MenuDriver.awaitMenu();
		openFreeDrive();

		ColorCycle paint = (ColorCycle) Emulator.get(screen, "paint");
		assertEquals(GameStorage.carColor, paint.cyclePosition);
		float hue = marker("hue");
		pressUntil(-3, () -> marker("hue") != hue); // Left: the hue marker moves along the spectrum
		assertTrue(paint.cyclePosition != GameStorage.carColor);

		float light = marker("brightness"); // a new player's paint is the darkest
		// Down at the darkest paint changes nothing.
		key(-2);
		assertEquals(light, marker("brightness"), 0f);
		pressUntil(-1, () -> marker("brightness") < light); // Up: brighter
		pressUntil(-2, () -> marker("brightness") == light); // Down: darker

		pressUntil(-5, () -> car() == 1); // Enter: the next car, locked with one star
		// F2 on a locked car keeps the car screen.
		key(-7);
		assertSame(screen, MenuDriver.current());
		pressUntil(-5, () -> car() == 0); // round the four cars back to the first

		key(-7); // F2 takes car and paint; free drive has no briefing
		Emulator.await("the race", () -> MenuDriver.current() == Emulator.get(MenuDriver.view, "raceScreen"));
		assertEquals(paint.cyclePosition, GameStorage.carColor);
		// The fade is stored cut to an int.
		assertEquals((int) paint.fade, GameStorage.carBrightness);
		assertEquals(0, GameStorage.selectedCar);
		assertEquals(0, GameState.selectedCar);
	}
}
