/*
 * Checks GameEngine with stub screens that log each call: the order of update, onEvent and reset
 * across a screen change, and the 50 ms frame pacing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameEngineTest {
	private final StringBuilder log = new StringBuilder();

	private ScreenState screen(final String name) {
		return new ScreenState() {
			public void onEvent(int keys) {
				log.append(name).append(".onEvent(").append(keys).append(") ");
			}

			public void update() {
				log.append(name).append(".update ");
			}

			public void reset() {
				log.append(name).append(".reset ");
			}
		};
	}

	@Test
	public void theScreenLeftIsFreedBeforeTheNextLoadsAndKeysGoToTheCurrentOne() {
		// A null midlet is enough as long as quit() is never called.
		GameEngine engine = new GameEngine(null);
		engine.setOverlay(screen("splash"));
		engine.handleKeys(2);
		engine.setScreen(screen("menu"));
		engine.handleKeys(0x100);
		engine.release();
		assertEquals("splash.update splash.onEvent(2) splash.reset menu.update menu.onEvent(256) menu.reset ",
				log.toString());
	}

	@Test
	public void framesRunAtMostEvery50Milliseconds() {
		GameEngine engine = new GameEngine(null);
		engine.setOverlay(screen("menu"));
		long start = System.currentTimeMillis();
		for (int i = 0; i < 5; i++) {
			engine.handleKeys(0);
		}
		// frameStart begins at 0, so the first frame runs at once and the next four each wait
		// about 50 ms, giving at least 200 ms.
		assertTrue(System.currentTimeMillis() - start >= 200);
	}
}
