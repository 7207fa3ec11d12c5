import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Main menu entry "Quit" ends the game, and what the game stored is read back at the next start. */
public class QuitTest {
	@Test
	public void quitSavesSettingsLanguageAndProgressAndEndsTheMidlet() {
		MenuDriver.boot();
		MenuDriver.awaitMenu();
		int level = GameStorage.language, stars = GameStorage.stars;
		boolean music = GameStorage.musicOn, vibration = GameStorage.vibrationOn;
		long best = GameStorage.bestTimes[3];
		// Four Downs from the top highlight entry 4, Quit.
		for (int i = 0; i < 4; i++) {
			MenuDriver.key(-2);
		}
		MenuDriver.key(-5); // entry 4 from the top: Quit
		Emulator.await("the MIDlet to end", () -> (Boolean) Emulator.get(Emulator.start(), "destroyed"));

		// a new start reads the store again (GameView calls load())
		GameStorage.language = level + 1;
		GameStorage.stars = (short) (stars + 1);
		GameStorage.musicOn = !music;
		GameStorage.vibrationOn = !vibration;
		GameStorage.bestTimes[3] = best + 1;
		GameStorage.load();
		assertEquals(level, GameStorage.language);
		assertEquals(stars, GameStorage.stars);
		assertEquals(music, GameStorage.musicOn);
		assertEquals(vibration, GameStorage.vibrationOn);
		assertEquals(best, GameStorage.bestTimes[3]);
	}
}
