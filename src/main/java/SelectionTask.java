public final class SelectionTask implements Task {

    public SelectionTask(CarSelectScreen screen, int nextIndex, ScreenStack screenStack, int selectionAction) {
        owner = screen;
        selectedIndex = nextIndex;
        listener = screenStack;
        code = selectionAction;
    }

    public final void run() {
        CarSelectScreen.getTheme(owner).setLevel(selectedIndex);
        GameStorage.level = selectedIndex;
        listener.setPending(code);
    }

    public final boolean isSelectable() {
        return true;
    }
    public int selectedIndex;
    public ScreenStack listener;
    public int code;
    private final CarSelectScreen owner;
}
