/** Drives the main menu (CarSelectScreen) with keys as a user does and reads where it stands. */
final class MenuDriver {
	static GameView view;
	static CarSelectScreen menuScreen;

	static void boot() {
		Emulator.start();
		view = Emulator.view();
		menuScreen = (CarSelectScreen) Emulator.get(view, "menuScreen");
	}

	static void awaitMenu() {
		Emulator.await("the main menu", () -> current() == menuScreen && (Boolean) Emulator.get(menuScreen, "initialized"));
	}

	/** The screen the engine runs. */
	static Object current() {
		return Emulator.get(Emulator.get(view, "game"), "current");
	}

	static int page() {
		// The page is an index into the ScreenStack's screens.
		return ((ScreenStack) Emulator.get(menuScreen, "menu")).current;
	}

	static ActionQueue queue() {
		return ((ActionQueue[]) Emulator.get(Emulator.get(menuScreen, "menu"), "screens"))[page()];
	}

	/** The highlighted entry of the page. */
	static Object entry() {
		return Emulator.get(queue(), "current");
	}

	/** Presses a key once the page takes keys (its cooldown over). */
	static void key(int code) {
		// A timer below 0 marks the end of the cooldown. Every key therefore waits for it, so
		// presses are never sent faster than the page takes them.
		Emulator.await("the page to take keys", () -> (Integer) Emulator.get(queue(), "timer") < 0);
		Emulator.press(code);
	}

	/** Waits until the car screen is on and takes keys (canInput: 200 ms after it opened or took a key). */
	static CarSelectScreen2 cars() {
		CarSelectScreen2 cars = (CarSelectScreen2) Emulator.get(view, "carScreen");
		Emulator.await("the car screen to take keys", () -> current() == cars && Emulator.get(cars, "camera") != null && (Boolean) Emulator.get(cars, "canInput"));
		return cars;
	}

	/** Moves down to the entry showing text textId and presses Enter. */
	static void select(int textId) {
		// At most eight Downs. If the text never comes up, Enter lands on whatever entry is
		// highlighted rather than looping forever.
		for (int i = 0; i < 8 && !(entry() instanceof TextItem && (Integer) Emulator.get(entry(), "index") == textId); i++) {
			// -2 is Down, -5 is Enter, -6 is F1, -1 is Up.
			key(-2);
		}
		key(-5);
	}

	/** Selects the entry showing text textId and waits for the page it opens. */
	static void open(int textId, int page) {
		select(textId);
		Emulator.await("page " + page, () -> page() == page);
	}

	/** F1 back to the given page. */
	static void back(int page) {
		key(-6);
		Emulator.await("page " + page, () -> page() == page);
	}
}
