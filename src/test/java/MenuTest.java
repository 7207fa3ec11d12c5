import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu and its pages, driven by keys in the running game. Each test starts and ends on the main page. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	private static boolean splashFirst;
	private static long splashMillis;

	@BeforeClass
	public static void boot() {
		MenuDriver.boot();
		long start = System.currentTimeMillis();
		// This is read before awaitMenu, so it records which screen runs first.
		splashFirst = MenuDriver.current() instanceof OverlayScreen;
		MenuDriver.awaitMenu();
		splashMillis = System.currentTimeMillis() - start;
	}

	@Test
	public void a_splashForThreeSecondsThenTheMainMenuWithTheCarDriving() throws Exception {
		assertTrue(splashFirst);
		// The splash lasts three seconds. 2500 ms leaves slack, because timing starts after boot.
		assertTrue(splashMillis > 2500);
		assertEquals(0, MenuDriver.page());
		FigureNode car = (FigureNode) Emulator.get(MenuDriver.menuScreen, "carInstance");
		int x = car.getX(), z = car.getZ();
		// Movement is awaited rather than checked once, because a single frame may leave the car
		// in place.
		Emulator.await("the showcase car to move", () -> car.getX() != x || car.getZ() != z);
	}

	@Test
	public void b_entriesOpenTheirPagesAndF1GoesBack() {
		int[][] entries = { { 0, 1 }, { 2, 3 }, { 3, 4 }, { 27, 11 } }; // text id, page
		for (int[] e : entries) {
			MenuDriver.open(e[0], e[1]);
			MenuDriver.back(0);
		}
		MenuDriver.key(-2); // Online
		MenuDriver.key(-5);
		Emulator.await("the online menu", () -> MenuDriver.current() instanceof GameMenuScreen);
		// At most 20 F1 presses. Each is sent without waiting for a cooldown, until the main menu
		// is current again.
		for (int i = 0; i < 20 && MenuDriver.current() != MenuDriver.menuScreen; i++) {
			Emulator.press(-6);
		}
		MenuDriver.awaitMenu();
	}

	@Test
	public void c_settingsTogglesSwitchTheirLabelsAndStoredValues() {
		MenuDriver.open(2, 3);
		ToggleButton music = (ToggleButton) MenuDriver.entry();
		MusicPlayer player = (MusicPlayer) Emulator.get(MenuDriver.menuScreen, "musicPlayer");
		for (int i = 0; i < 2; i++) {
			Object label = Emulator.get(music, "currentKey");
			MenuDriver.key(-5);
			Emulator.await("the music label to switch", () -> !Emulator.get(music, "currentKey").equals(label));
			boolean on = GameStorage.musicOn;
			// Text 17 labels music on and 18 labels it off. The label and the stored flag must
			// agree after every press.
			assertEquals(on ? 17 : 18, Emulator.get(music, "currentKey"));
			// When music is off the player may be null, so a null player counts as not started.
			Emulator.await("the music to follow", () -> (player.player != null && player.player.getState() == Player.STARTED) == on);
		}
		MenuDriver.key(-2);
		ToggleButton vibration = (ToggleButton) MenuDriver.entry();
		Object label = Emulator.get(vibration, "currentKey");
		MenuDriver.key(-5);
		Emulator.await("the vibration label to switch", () -> !Emulator.get(vibration, "currentKey").equals(label));
		assertEquals(GameStorage.vibrationOn ? 19 : 20, Emulator.get(vibration, "currentKey"));
		// The vibration setting is mirrored into Vehicle.vibrateOnHit as well as the store.
		assertEquals(GameStorage.vibrationOn, Vehicle.vibrateOnHit);
		MenuDriver.back(0);
	}

	@Test
	public void d_infoHasFiveTextPagesThatScroll() {
		MenuDriver.open(3, 4);
		int[][] entries = { { 29, 9 }, { 23, 8 }, { 31, 7 }, { 21, 6 }, { 25, 5 } }; // top to bottom
		for (int[] e : entries) {
			MenuDriver.open(e[0], e[1]);
			MenuDriver.back(4);
		}
		MenuDriver.open(21, 6); // the controls, longer than the screen
		MessageBox text = (MessageBox) Emulator.get(MenuDriver.queue(), "listener");
		// More lines than visibleLines, so this page can scroll at all.
		assertTrue(((String[]) Emulator.get(text, "lines")).length > (Integer) Emulator.get(text, "visibleLines"));
		MenuDriver.key(-2);
		Emulator.await("scrolled down", () -> Emulator.get(text, "scrollOffset").equals(1));
		MenuDriver.key(-1);
		Emulator.await("scrolled up", () -> Emulator.get(text, "scrollOffset").equals(0));
		MenuDriver.back(4);
		MenuDriver.back(0);
	}

	@Test
	public void e_languageSwitchesEveryTextAtOnce() {
		TextTable table = GameStorage.textTable; // the one table every screen reads
		assertSame(table, Emulator.get(MenuDriver.menuScreen, "textTable"));
		assertSame(table, Emulator.get(Emulator.get(MenuDriver.view, "carScreen"), "strings"));
		assertSame(table, Emulator.get(Emulator.get(MenuDriver.view, "raceScreen"), "textTable"));
		assertSame(table, Emulator.get(Emulator.get(MenuDriver.view, "onlineScreen"), "textTable"));
		MenuDriver.open(2, 3);
		MenuDriver.open(16, 10);
		assertEquals("Deutsch", Emulator.get(MenuDriver.entry(), "label"));
		MenuDriver.key(-5);
		Emulator.await("back on the settings page", () -> MenuDriver.page() == 3);
		assertEquals(0, GameStorage.language);
		// The asserts above check that every screen holds this same table. So changing its
		// contents relabels them all, with text 2 being the Settings entry.
		assertEquals("Einstellungen", table.getString(2));
		MenuDriver.open(16, 10);
		MenuDriver.key(-2); // English
		MenuDriver.key(-5);
		Emulator.await("back on the settings page", () -> MenuDriver.page() == 3);
		assertEquals(1, GameStorage.language);
		assertNotEquals("Einstellungen", table.getString(2));
		MenuDriver.back(0);
	}

	@Test
	public void f_careerLockedLevelsShowTheLockAndCannotBeChosenWonOnesShowTheirTime() {
		short stars = GameStorage.stars;
		long best = GameStorage.bestTimes[1];
		// The lock image is swapped for a solid 8x10 block of 0x12ab34 so its pixels can be found
		// in the offscreen buffer. The saved lock is put back at the end.
		Image lock = (Image) Emulator.get(TimeLabel.class, "lockImage"), marked = Image.createImage(8, 10);
		javax.microedition.lcdui.Graphics g = marked.getGraphics();
		g.setColor(0x12ab34);
		g.fillRect(0, 0, 8, 10);
		TimeLabel.setLockImage(marked);
		GameStorage.stars = 2; // levels 0..2 open
		// 83450 ms is 1 min 23.45 s, shown here as 1:23:45.
		GameStorage.bestTimes[1] = 83450; // level 2 won in 1:23:45
		MenuDriver.open(0, 1);
		java.util.Set<Object> seen = new java.util.HashSet<>();
		for (int i = 0; i < 9; i++) {
			seen.add(MenuDriver.entry());
			MenuDriver.key(-2);
		}
		// Nine Downs visit only three distinct entries, because locked levels are skipped.
		assertEquals(3, seen.size()); // levels 1, 2 and free drive; Down skips the locked ones
		assertEquals(1, MenuDriver.page());
		// Under the page head, the first child's first child is the first level row, and its next
		// sibling is level 2.
		Widget level = (Widget) Emulator.get(Emulator.get(Emulator.get(MenuDriver.queue(), "head"), "firstChild"), "firstChild");
		level = (Widget) Emulator.get(level, "nextSibling");
		assertEquals(GameStorage.textTable.getString(7) + " | 1:23:45", Emulator.get(level, "text"));
		Widget locked = (Widget) Emulator.get(level, "nextSibling"); // level 3
		Image screen = (Image) Emulator.get(MenuDriver.view, "offscreenBuffer");
		int[] px = new int[1];
		Emulator.await("the lock on level 3", () -> {
			// The lock is drawn about 8 pixels left of the row. Drawing happens on later frames,
			// so the pixel is awaited.
			screen.getRGB(px, 0, 1, (Integer) Emulator.get(locked, "posX") - 8, (Integer) Emulator.get(locked, "posY") + 4, 1, 1);
			return (px[0] & 0xffffff) == 0x12ab34;
		});
		screen.getRGB(px, 0, 1, (Integer) Emulator.get(level, "posX") - 8, (Integer) Emulator.get(level, "posY") + 4, 1, 1);
		// An open level shows no lock at the same spot.
		assertNotEquals(0x12ab34, px[0] & 0xffffff);
		GameStorage.stars = stars;
		GameStorage.bestTimes[1] = best;
		TimeLabel.setLockImage(lock);
		MenuDriver.back(0);
	}

	/** An entry of a page, selectable while open[i]. */
	private static ActorBase entry(boolean[] open, int i) {
		// Selectability is read from open[i] on each call, so flipping the array later changes it.
		return new ActorBase(new Task() {
			public void run() {
			}

			public boolean isSelectable() {
				return open[i];
			}
		}) {
			public int getWidth() { return 10; }
			public int getHeight() { return 10; }
			public int getY() { return 0; }
			public void setX(int x) { }
			public void setY(int y) { }
		};
	}

	@Test
	public void g_downReachesAnEntryOpenedUnderTheHighlightedOne() {
		boolean[] open = { false, true, false };
		ActorBase head = entry(open, 0), upper = entry(open, 1), lower = entry(open, 2);
		ActionQueue page = new ActionQueue();
		page.add(head);
		page.add(upper);
		// lower hangs under upper as a child rather than being added to the page itself.
		upper.addChild(lower);
		page.reset();
		// reset skips the unselectable head and highlights upper.
		assertSame(upper, Emulator.get(page, "current"));
		for (int i = 0; i < 6; i++) {
			page.tick();
		}
		page.stepForward(); // nothing else open: the highlight stays
		assertSame(upper, Emulator.get(page, "current"));
		// An entry opened only after reset, below the highlight, must still be reachable by
		// stepping forward.
		open[2] = true;
		for (int i = 0; i < 6; i++) {
			page.tick();
		}
		page.stepForward();
		assertSame(lower, Emulator.get(page, "current"));
	}
}
