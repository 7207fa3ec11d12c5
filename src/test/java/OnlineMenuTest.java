import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import router.NeutronRouter;

/** The online menu driven by keys in the running game, against the router stand-in. */
public class OnlineMenuTest {
	private GameMenuScreen online;

	private ActionQueue queue() {
		ScreenStack menu = (ScreenStack) Emulator.get(online, "menu");
		ActionQueue[] pages = menu == null ? null : (ActionQueue[]) Emulator.get(menu, "screens");
		// Null until the menu exists with at least three pages, so focused() waits through the
		// build.
		return pages == null || pages.length < 3 ? null : pages[menu.current];
	}

	private int page() {
		return ((ScreenStack) Emulator.get(online, "menu")).current;
	}

	private void key(int code) {
		focused();
		Emulator.press(code);
	}

	/** The highlighted entry of the page, once it takes keys. */
	private ActorBase focused() {
		Emulator.await("the page to take keys", () -> queue() != null && (Integer) Emulator.get(queue(), "timer") < 0);
		return (ActorBase) Emulator.get(queue(), "current");
	}

	/** Fills the login/register form and presses OK; gives the text it showed first. */
	private String fillForm(String name, String password) {
		InputForm form = online.dialog;
		// The form counts as ready only when it is active, filled and shown on the display.
		Emulator.await("the form", () -> form.active == 1 && form.size() > 0 && Display.getDisplay(Emulator.start()).getCurrent() == form);
		String shown = ((StringItem) form.get(0)).getText();
		((TextField) Emulator.get(form, "primaryField")).setString(name);
		((TextField) Emulator.get(form, "secondaryField")).setString(password);
		// Calling commandAction with okCommand acts as the user pressing OK.
		form.commandAction((Command) Emulator.get(form, "okCommand"), form);
		return shown;
	}

	/** Moves down to the entry of MenuAction id and presses Enter. */
	private void choose(int id) {
		// There is no bound here. The id must be on the current page.
		while (((MenuAction) focused().task).id != id) {
			key(-2);
		}
		key(-5);
	}

	private void awaitPage(int page) {
		Emulator.await("page " + page, () -> page() == page && online.session.mode == 0); // the answer taken in
	}

	@Test
	public void registerCancelALoadLogInRaceAloneSkipThenUploadTheWinThenRaceItsGhost() throws Exception {
		// The router's news list shows up in the menu as scrolling text framed by +++.
		HttpServer server = NeutronRouter.start(0, Arrays.asList("Night race tonight"));
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		MenuDriver.boot();
		NetworkState.hub.setRouterUrl(url);
		MenuDriver.awaitMenu();
		MenuDriver.select(1);
		Emulator.await("the online menu", () -> MenuDriver.current() instanceof GameMenuScreen);
		online = (GameMenuScreen) MenuDriver.current();
		choose(0); // Register
		fillForm("erin", "erinpw");
		awaitPage(1);
		Emulator.await("the news", () -> String.valueOf(Emulator.get(online, "scrollText")).equals("+++ Night race tonight +++"));

		// The socket accepts connections but never replies, so the request stays loading.
		// Try-with-resources closes it afterwards.
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) { // a router that never answers
			NetworkState.hub.setRouterUrl("http://127.0.0.1:" + silent.getLocalPort() + "/");
			key(-5);
			// F1 is pressed only once cancelDelay has run down and the wait banner is up.
			Emulator.await("the wait banner", () -> online.session.isLoading() && online.cancelDelay <= 0);
			Emulator.press(-6); // F1 cancels the load and logs out
			Emulator.await("the first page", () -> page() == 0 && !online.session.isLoading());
		}
		NetworkState.hub.setRouterUrl(url);
		choose(1); // Log in
		fillForm("erin", "erinpw");
		awaitPage(1);

		// MenuAction ids 3..6 stand for tables 1..4. The race level is then 9 + track.
		int track = ((MenuAction) focused().task).id - 3; // MenuAction 3..6: tables 1..4
		key(-5);
		awaitPage(2);
		assertEquals(0, online.session.serverList.length);
		// An empty table shows only row 9, Lonely Battle.
		assertTrue(online.highscoreEntries[9].visible && !online.highscoreEntries[0].visible);
		key(-5); // Lonely Battle
		MenuDriver.cars();
		RaceScene race = (RaceScene) Emulator.get(Emulator.view(), "raceScreen");
		assertEquals(9 + track, race.cupLevel);
		assertNull(race.replayData);
		Emulator.press(-6);
		Emulator.await("the table again", () -> MenuDriver.current() == online);
		awaitPage(2);

		QuaternionRecorder run = new QuaternionRecorder(20, 600); // a won run, as RaceScene hands it over
		run.writeHeader(1, 5, 100);
		byte[] replay = run.toBytes();
		// 83450 ms is shown as 1:23.45. menuState 32 asks whether to upload: F1 skips, -7 uploads.
		online.setReplay(83450L, replay);
		online.menuState = 32;
		Emulator.press(-6); // skip the upload
		// Skipping still reloads the table, which is state 4.
		Emulator.await("the table again", () -> online.menuState == 4 && online.session.serverList != null);
		assertEquals(0, online.session.serverList.length);
		awaitPage(2);
		online.setReplay(83450L, replay);
		online.menuState = 32;
		Emulator.press(-7); // upload
		Emulator.await("the uploaded run", () -> online.session.serverList != null && online.session.serverList.length == 1);
		// Rows fill upward from row 8, since row 9 stays Lonely Battle.
		TrackItem entry = online.highscoreEntries[8]; // the best run right under Lonely Battle
		assertEquals(" 1.|erin|1:23.45", entry.name + "|" + entry.playerName + "|" + entry.totalTime);
		awaitPage(2);
		for (int i = 0; i < 10 && focused() != entry; i++) {
			key(-1);
		}
		key(-5);
		MenuDriver.cars();
		assertArrayEquals(replay, race.replayData);
		assertEquals("erin|1:23.45", online.selectedName + "|" + online.selectedTime);
		Emulator.press(-7);
		// Stage type 3 is the race against the downloaded ghost, which recorder 1 holds.
		Emulator.await("the ghost race", () -> MenuDriver.current() == race && StageLoader.stageType == 3);
		assertTrue(((QuaternionRecorder[]) Emulator.get(race, "recorders"))[1].hasData());
		server.stop(0);
	}
}
