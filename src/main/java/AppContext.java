import java.util.Vector;

/**
 * The online session that GameMenuScreen and MenuAction drive: log in or
 * register, the ghost table of a track, the replay of a run, the upload of a
 * won run and the news lines, all through NetworkHub. Answers come in on the
 * sender's thread and are taken in by consume() on the game's.
 */
public final class AppContext {

	/** Flags for the screen: go back to the first page; show the login or register form again. */
	public static final int FLAG_CANCEL = 1;
	public static final int FLAG_SUBMIT = 2;

	/** The rows the router lists: run id $$ position $$ player $$ time. */
	private static final String ROW_FORMAT = "{i}$${p,2}.$${u}$${s}";
	/** How the router writes a table's scores. */
	private static final String SCORE_FORMAT = "time";
	/** How many runs the router keeps in a table. */
	private static final int TABLE_SIZE = 100;

	/**
	 * Bits of FLAG_CANCEL and FLAG_SUBMIT, OR'd in by consume() and showError(); only init()
	 * clears them.
	 */
	public int flags = 0;
	/** The kind of the request awaiting its answer (47 login, 49 register, 10 table, 8 replay), 0 for none. */
	public int mode = 0;
	/** The text the login and register forms show under their title: the last error. */
	public String errorText = "";
	/**
	 * The replay of the chosen run; null until it arrives, and stays null for Lonely Battle.
	 */
	public byte[] replayBytes = null;
	public boolean hasMessage = false;
	public String[] messages = new String[0];
	/** The rows of the table last loaded, null while it loads. */
	public String[] serverList = null;

	private final NetworkHub hub;
	private final NetworkState network = new NetworkState();
	/**
	 * Filled by receive() on the sender's thread and emptied by consume() on the game's thread.
	 */
	private final Vector answers = new Vector();
	/**
	 * The items the table's rows are written into, from the last loadServers().
	 */
	private TrackItem[] entries = null;
	private String table = null;
	private boolean connected = false;
	private long lastPing = 0;
	/** A login or register to send at the next poll(). */
	private String name = null;
	private String password = null;

	/**
	 * The router URL from the JAD property, when set, replaces the one NetworkHub starts with.
	 */
	public AppContext(CCMIDlet midlet, GameView view) {
		this.hub = new NetworkHub(midlet, GameStorage.playerName, null, "", "", this);
		String url = midlet.getAppProperty("Neutron-Router-URL");
		if (url != null) {
			this.hub.setRouterUrl(url);
		}
	}

	/**
	 * Clears the request state only: the login (authToken), the loaded table and its rows, and the
	 * news lines stay.
	 */
	public final void init() {
		this.flags = 0;
		this.mode = 0;
		this.name = null;
		this.connected = false;
		this.replayBytes = null;
		this.answers.removeAllElements();
		this.lastPing = 0;
	}

	/** Sends what is due: a login or register, the news poll, the next queued packet. */
	public final void poll() {
		// The form is cleared before it is sent, so each login or register goes out once.
		if (this.name != null) {
			String user = this.name;
			this.name = null;
			if (this.mode == 47) {
				this.hub.logIn(user, this.password, null);
			} else {
				this.hub.signUp(user, this.password, null);
			}
		}
		long now = System.currentTimeMillis();
		// A ping goes only when logged in and no request awaits, at most once per pollInterval; a
		// lastPing of 0 sends one at the next poll.
		if (this.mode == 0 && this.hub.authToken.length() > 0 && now - this.lastPing >= NetworkState.pollInterval) {
			this.lastPing = now;
			this.hub.sendPing();
		}
		this.network.step();
	}

	/** Called by NetworkState on the sender's thread with each answered packet. */
	public final void receive(Packet answer) {
		this.answers.addElement(answer);
	}

	/** True while the request of the current mode awaits its answer. */
	public final boolean isLoading() {
		for (int i = 0; i < this.answers.size(); i++) {
			// An answer queued but not yet consumed already ends the loading.
			if (((Packet) this.answers.elementAt(i)).kind == this.mode) {
				return false;
			}
		}
		return this.mode != 0;
	}

	/** True once the replay of the chosen run (or none, for Lonely Battle) is at hand. */
	public final boolean isConnected() {
		return this.connected;
	}

	/** Gives up whatever is under way and logs out. */
	public final void disconnect() {
		// With mode 0, consume() passes over any answer still arriving, except the news.
		this.hub.clearQueue(true);
		this.hub.authToken = "";
		this.mode = 0;
		this.name = null;
	}

	/** Takes in the answers that have come: the session, the table's rows, the replay, the news. */
	public final void consume() {
		while (!this.answers.isEmpty()) {
			Packet answer = (Packet) this.answers.elementAt(0);
			this.answers.removeElementAt(0);
			// The news is taken from any answer of kind 20, whatever request awaits.
			if (answer.kind == 20 && answer.status == 0) {
				take((String[]) answer.get(NetworkState.KEY_MESSAGE));
			}
			// Answers of a kind other than the one awaited are dropped.
			if (answer.kind != this.mode) {
				continue;
			}
			this.mode = 0;
			if (answer.status != 0) {
				if (answer.kind == 47 || answer.kind == 49) {
					// Status 1 shows text 42 after a login and 41 after a register; any other
					// failure shows 43.
					showError(answer.status != 1 ? 43 : answer.kind == 47 ? 42 : 41);
				} else {
					// A failed table or replay logs out and sends the screen back.
					this.hub.authToken = "";
					this.flags |= FLAG_CANCEL;
				}
				continue;
			}
			if (answer.kind == 47 || answer.kind == 49) {
				this.hub.authToken = (String) answer.get(NetworkState.KEY_AUTH_TOKEN);
				this.lastPing = 0;
			}
			if (answer.kind == 8) {
				this.replayBytes = (byte[]) answer.get(NetworkState.KEY_FILE_DATA);
				this.connected = true;
			}
			// Row i goes to entries[length - 2 - i]: with 5 entries, row 0 fills entries[3] and
			// row 3 fills entries[0]. The last entry is never written.
			String[] rows = (String[]) answer.get(NetworkState.KEY_FILE_TAGS);
			if (rows != null && this.entries != null) {
				this.serverList = rows;
				for (int i = 0; i < rows.length && i < this.entries.length - 1; i++) {
					this.entries[this.entries.length - 2 - i].setLabels(field(rows[i], 1), field(rows[i], 0));
					this.entries[this.entries.length - 2 - i].setTimes(field(rows[i], 2), field(rows[i], 3));
				}
			}
		}
	}

	/** The news lines, when they differ from those shown. */
	private void take(String[] lines) {
		if (lines == null || lines.length == 0) {
			return;
		}
		// An equal list leaves hasMessage as it was, so the same news is not shown again.
		boolean same = lines.length == this.messages.length;
		for (int i = 0; same && i < lines.length; i++) {
			same = lines[i].equals(this.messages[i]);
		}
		if (!same) {
			this.messages = lines;
			this.hasMessage = true;
		}
	}

	/** The n-th of a row's fields, which "$$" parts. */
	private static String field(String row, int n) {
		int start = 0;
		// Skips n separators. For example, field("7$$1.$$bob$$12345", 2) is "bob". A row with
		// fewer fields gives "", and the last field runs to the end of the row.
		for (; n > 0 && start >= 0; n--) {
			start = row.indexOf("$$", start);
			start = start < 0 ? -1 : start + 2;
		}
		if (start < 0) {
			return "";
		}
		int end = row.indexOf("$$", start);
		return end < 0 ? row.substring(start) : row.substring(start, end);
	}

	public final void login(String user, String password) {
		// Only stores the form; poll() sends it.
		this.mode = 47;
		this.name = user;
		this.password = password;
	}

	public final void register(String user, String password) {
		this.mode = 49;
		this.name = user;
		this.password = password;
	}

	/** Asks for the table of a track; false when nobody is logged in. */
	public final boolean loadServers(String server, TrackItem[] entries, ScreenStack menu) {
		// An empty authToken means nobody is logged in.
		if (this.hub.authToken.length() == 0) {
			return false;
		}
		this.table = server;
		this.entries = entries;
		// serverList set to null marks the table as loading until its rows come.
		this.serverList = null;
		this.mode = 10;
		// Asks for one row fewer than there are entries: the rows consume() fills.
		this.hub.sendCreateGame(server, TABLE_SIZE, entries.length - 1, ROW_FORMAT, SCORE_FORMAT, 0);
		return true;
	}

	/** Fetches the replay of run id; an empty id (Lonely Battle) races with no ghost. */
	public final void connect(String id, String server) {
		this.replayBytes = null;
		// No request is made, so mode stays as it was.
		if (id.length() == 0) {
			this.connected = true;
			return;
		}
		this.mode = 8;
		// The id must be a decimal number, and loadServers() must have been called first: its
		// entries give the row count.
		this.hub.sendJoinGame(Integer.parseInt(id), this.entries.length - 1, ROW_FORMAT, SCORE_FORMAT, 0);
	}

	/** Uploads a won run (its time in ms and its replay) to the table last loaded. */
	public final void uploadReplay(long time, byte[] bytes) {
		// Goes to the table of the last loadServers().
		this.hub.sendFileData(time, bytes, (byte) 1, new String[] { this.table }, ROW_FORMAT);
	}

	/** Shows the text under the form's title and the form again. */
	public final void showError(int textId) {
		this.errorText = GameStorage.textTable.getString(textId);
		this.flags |= FLAG_SUBMIT;
		// Clearing mode ends isLoading().
		this.mode = 0;
	}
}
