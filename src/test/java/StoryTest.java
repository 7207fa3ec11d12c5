import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The story screen (GameState): the briefing between the car screen and the race, the debriefing before the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
	/**
	 * The tests share one booted game and run in name order. a_ leaves it in a race, and b_ and c_
	 * then set the story screen directly.
	 */
	private static GameView view;
	private static GameEngine engine;
	private static GameState story;

	@BeforeClass
	public static void boot() {
		MenuDriver.boot();
		view = MenuDriver.view;
		engine = (GameEngine) Emulator.get(view, "game");
		story = (GameState) Emulator.get(view, "storyScreen");
		MenuDriver.awaitMenu();
	}

	/** The text id of the slot on show. */
	private static Object shownText() {
		return Emulator.get(((RacerSlot) Emulator.get(story, "slot")).hud, "stringIndex");
	}

	/** Waits for the story's first frame: a key held before it counts only once let go. */
	private static void awaitFirstFrame() {
		Emulator.await("a frame of the story", () -> (Integer) Emulator.get(story, "lastKeys") != -1);
	}

	@Test
	public void a_levelOneCarAndF2ShowTheBriefingSlotsInTurnThenTheRace() {
		MenuDriver.open(0, 1); // career list
		// Steps with key -2 to the TimeLabel with labelIndex 6, the entry Enter then takes as
		// level 1. Twelve tries at most.
		for (int i = 0; i < 12 && !(MenuDriver.entry() instanceof TimeLabel && (Integer) Emulator.get(MenuDriver.entry(), "labelIndex") == 6); i++) {
			MenuDriver.key(-2);
		}
		MenuDriver.key(-5); // level 1, Old Town
		CarSelectScreen2 cars = MenuDriver.cars();
		assertEquals("the stored car: the Enter that chose the level is not taken", GameStorage.selectedCar, Emulator.get(cars, "selectedIndex"));
		// F2 is held past the switch, so the story screen finds a key already down at its first
		// frame.
		Emulator.hold(-7, 800); // F2 takes the car, held on into the story
		Emulator.await("the story screen", () -> MenuDriver.current() == story);
		awaitFirstFrame();
		assertEquals(121, shownText()); // the F2 that took the car does not skip the first slot
		Emulator.press(-7);
		assertEquals(122, shownText());
		Emulator.press(-7);
		Emulator.await("the race", () -> MenuDriver.current() == Emulator.get(view, "raceScreen"));
		assertEquals((short) 1, Emulator.get(MenuDriver.current(), "cupLevel"));
	}

	@Test
	public void b_debriefingOfAWonLevelEndsOnTheMenu() {
		synchronized (view) {
			story.select(2, false); // as the race does when level 2 is won
			engine.setScreen(story);
		}
		awaitFirstFrame();
		assertEquals(125, shownText());
		Emulator.press(-7);
		MenuDriver.awaitMenu();
	}

	@Test
	public void c_everyCareerLevelHasOneToThreeBriefingSlotsAndOneDebriefingWithTextsOfTheirOwn() {
		Set<Object> texts = new HashSet<>();
		TextTable table = (TextTable) Emulator.get(story, "textTable");
		// The whole walk runs under the view's lock, driving the story with onEvent rather than
		// key presses.
		synchronized (view) {
			for (int level = 1; level <= 8; level++) {
				for (int part = 0; part < 2; part++) {
					// Part 0 is the briefing (true), part 1 the debriefing.
					story.select(level, part == 0);
					engine.setScreen(story);
					int slots = 0;
					for (RacerSlot slot; (slot = (RacerSlot) Emulator.get(story, "slot")) != null; slots++) {
						for (Object car : (Object[]) Emulator.get(slot, "actors")) {
							assertNotNull("a car of level " + level, car);
						}
						// Ids are collected over all levels and parts, so no id may appear twice
						// anywhere.
						assertTrue("a text of its own", texts.add(shownText()));
						assertNotNull(table.getString((Integer) shownText()));
						// A no-key event before each F2 makes every F2 a new press.
						story.onEvent(0);
						story.onEvent(0x2000); // F2
					}
					assertTrue("level " + level + " part " + part + ": " + slots, part == 0 ? slots >= 1 && slots <= 3 : slots == 1);
				}
			}
			engine.setScreen((ScreenState) Emulator.get(view, "menuScreen"));
		}
	}
}
