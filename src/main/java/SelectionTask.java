/**
 * When run, switches the car select screen's text table to the given language index and records it
 * in GameStorage.language. It then passes the action code to the screen stack through setPending.
 * It is always selectable.
 */
public final class SelectionTask implements Task {

    public SelectionTask(CarSelectScreen screen, int languageIndex, ScreenStack screenStack, int selectionAction) {
        owner = screen;
        language = languageIndex;
        listener = screenStack;
        code = selectionAction;
    }

    public final void run() {
        CarSelectScreen.getTextTable(owner).setLanguage(language);
        GameStorage.language = language;
        listener.setPending(code);
    }

    public final boolean isSelectable() {
        return true;
    }
    public int language;
    public ScreenStack listener;
    public int code;
    private final CarSelectScreen owner;
}
