/**
 * Runs the action for one item of the game menu screen, chosen by its id. An id above 7 picks a
 * highscore row. That row either starts a lone race, when it is the last row and no server list is
 * loaded, or connects to that row's run. Ids -1 to 6 go back, open the signup or login dialog, set
 * the menu's pending state, or pick one of four servers and reset the rows. It reads and writes
 * the screen's session, rows and selection fields directly.
 */
public final class MenuAction implements Task {
	
	public int id;	
	private final GameMenuScreen screen; 
	
	public MenuAction(GameMenuScreen screen,int id) {
		this.screen = screen;
		this.id = id;
	}

	public final void run() {
		
		
		if (id > 7) {
			// With rows starting at id 8, id 8+length-1 is the last row, the one relabelled in the
			// server case below.
			if (id == 8+screen.highscoreEntries.length-1 && (screen.session.serverList == null || (screen.session.serverList != null && screen.session.serverList.length == 0))) {
				((RaceScene) screen.raceScene).cupLevel = (short) (9+GameMenuScreen.getServerIndex(screen));
				((RaceScene) screen.raceScene).replayData = null;
				screen.selectedName = null; // no ghost: no ghost's name and time shown
				((CarSelectScreen2) screen.nextScene).hasPendingSelection = true; 
				screen.session.consume();
				GameMenuScreen.getSceneManager(screen).setScreen(screen.nextScene);
			} else {			
				// Id 8 maps to row 0, so id 10 connects to the run of highscoreEntries[2] on the
				// selected server.
				screen.session.connect(screen.highscoreEntries[id-8].runId, GameMenuScreen.getSelectedServer(screen));
				screen.selectedName = screen.highscoreEntries[id-8].playerName;
				screen.selectedTime = screen.highscoreEntries[id-8].totalTime;					
			}
			return;
		}
		switch (id) {
			case -1 :
				// The session is disconnected and consumed before switching to the back scene.
				screen.session.disconnect();
				screen.session.consume();
				GameMenuScreen.getSceneManager(screen).setScreen(screen.backScene);
				break;
			case 0: 
				// Signup
				screen.dialog.show(4,GameStorage.textTable.getString(38));
				screen.menuState = 16;
				break;

			case 1: 
				screen.dialog.show(1,GameStorage.textTable.getString(34));
				// Login
				screen.menuState = 8;
				break;
			case 2: 
				GameMenuScreen.getMenu(screen).setPending(0);
				break;			
			case 3: 
			case 4:
			case 5:
			case 6:
				// S1 ... S4
				GameMenuScreen.setServerIndex(screen, id-3);
				GameMenuScreen.setSelectedServer(screen, GameMenuScreen.getServerHosts(screen)[GameMenuScreen.getServerIndex(screen)]);
				// If loading fails, the menu is set pending 0 and the rows keep their old labels.
				if (!screen.session.loadServers(GameMenuScreen.getSelectedServer(screen), screen.highscoreEntries, GameMenuScreen.getMenu(screen))) {
					GameMenuScreen.getMenu(screen).setPending(0);
					return;
				}
				// Every row is blanked and hidden, then only the last row is shown as the lone
				// race entry.
				for (int i = 0; i < screen.highscoreEntries.length; i++) {
					screen.highscoreEntries[i].setLabels("","");
					screen.highscoreEntries[i].visible = false;
				}
				screen.highscoreEntries[screen.highscoreEntries.length-1].setLabels("!            Lonely Battle            !","");
				screen.highscoreEntries[screen.highscoreEntries.length-1].visible = true;
				GameMenuScreen.getMenu(screen).setPending(2);
				break;
		}
	}

	public final boolean isSelectable() {
		return true;
	}
	
	
}
