/*
 * Builds request packets for a router service and adds them to NetworkState.queue for sending
 * elsewhere. The constructor registers this hub and the app context in NetworkState, loads any
 * stored display name and creates the shared packet. Login and sign-up check the name and password
 * before queuing, and onResponse records the server's display name after a successful login by a
 * new user. The other send methods each queue one packet typed by a request code.
 */
import javax.microedition.midlet.MIDlet;

public final class NetworkHub {

	public static String appVersion;
	/**
	 * Grows by three bytes on each appendBytes call, which copies the whole array.
	 */
	public static byte[] pendingBytes = new byte[0];
	public static String customData;
	
	public String clientVersion = "2.0.0.1";
	public String userName;
	public String password;
	
	public String authToken = "";
	public String displayName = null;
	public String routerUrl = "http://neutron.exit-games.com/router/";
	
	public boolean awaitingLogin;
	public byte[] secretKey;
	
	public String defaultName;
	private String initialUserName;
	private String initialPassword;
	public PlayerRoster session;

	public NetworkHub(MIDlet midlet, String defaultName, byte[] heartbeatSig, String userName, String password, AppContext appContext) {
		if (midlet.getAppProperty("Serial") != null) {
			clientVersion = midlet.getAppProperty("Serial");
		}
		this.userName = userName;
		this.password = password;

		this.displayName = NetworkState.loadDisplayName();
		// With no stored name, awaitingLogin stays true until onResponse records one from the
		// server.
		this.awaitingLogin = this.displayName == null;

		NetworkState.hub = this;
		NetworkState.appContext = appContext;

		if (heartbeatSig != null) {
			// The four signature bytes overwrite positions 10 to 13 of the static Packet.HEADER.
			System.arraycopy(heartbeatSig, 0, Packet.HEADER, 10, 4);
		}
		NetworkState.packet = new Packet(routerUrl, this.secretKey, (byte)22);
		this.initialUserName = userName;
		this.initialPassword = password;
		this.defaultName = defaultName;
	}

	public final void setRouterUrl(String newRouterUrl) {
		routerUrl = newRouterUrl;
		if (NetworkState.packet != null) {
			// The shared packet holds its own url, so it is updated here too.
			NetworkState.packet.url = newRouterUrl;
		}
	}

	public final void appendBytes(byte value1, byte value2, byte value3) {
		byte[] extendedBytes = new byte[pendingBytes.length + 3];

		System.arraycopy(pendingBytes, 0, extendedBytes, 0, pendingBytes.length);
		extendedBytes[extendedBytes.length - 3] = value1;
		extendedBytes[extendedBytes.length - 2] = value2;
		extendedBytes[extendedBytes.length - 1] = value3;
		pendingBytes = extendedBytes;
	}

	public final void clearQueue(boolean force) {
		if (force) {
			// Without force the queued packets stay; only the sending flag is cleared.
			NetworkState.queue.removeAllElements();
		}
		NetworkState.sending = false;
	}

	public final boolean isSameUser() {
		return this.initialUserName.equals(this.userName);
	}

	public final void logIn(String userName, String password, String customData) {
		this.userName = userName;
		this.password = password;
		// Null custom data becomes "-", so a custom-data entry is always added to the login or
		// sign-up request.
		NetworkHub.customData = customData == null ? "-" : customData;
		sendRequest((byte)47);
	}

	public final void signUp(String userName, String password, String customData) {
		this.userName = userName;
		this.password = password;
		NetworkHub.customData = customData == null ? "-" : customData;
		sendRequest((byte)49);
	}

	public final void sendRequest(byte requestType) {
		// Names need 3 to 10 characters; passwords need 4 to 10 and must differ from the name
		// ignoring case, so "bob" with "BOB" shows error 120. A failure queues nothing.
		if (userName.length() < 3 || userName.length() > 10) {
			NetworkState.appContext.showError(119);
			return;
		}

		if (password.length() < 4 || password.length() > 10 || password.toLowerCase().equals(userName.toLowerCase())) {
			NetworkState.appContext.showError(120);
			return;
		}

		// The request carries defaultName while the user is the initial one or no name is known;
		// an awaiting hub clears it again after queuing so onResponse can fill it.
		if (this.initialUserName.equals(this.userName) || awaitingLogin) {
			displayName = defaultName;
		}

		Packet packet;
		(packet = new Packet(routerUrl, null, requestType)).put(NetworkState.KEY_INITIAL_USER, this.initialUserName);
		packet.put(NetworkState.KEY_INITIAL_PASSWORD, this.initialPassword);
		packet.put(NetworkState.KEY_DISPLAY_NAME, displayName);
		packet.put(NetworkState.KEY_NAME, this.userName);
		packet.put(NetworkState.KEY_PASSWORD, this.password);
		packet.put(NetworkState.KEY_CLIENT_VERSION, this.clientVersion);
		if (customData != null) {
			packet.put(NetworkState.KEY_CUSTOM_DATA, customData);
		}
		NetworkState.queue.addElement(packet);
		if (awaitingLogin) {
			displayName = null;
		}
	}

	public final void onResponse(Packet packet) {
		Integer returnCode;
		// A missing or non-zero result code leaves all state unchanged.
		if ((returnCode = (Integer)packet.get(Protocol.resultKey)) == null || returnCode.intValue() != 0) {
			return;
		}
		// The server's name is taken only when the login changed away from the initial user.
		if (awaitingLogin && !isSameUser()) {
			displayName = (String)packet.get(NetworkState.KEY_DISPLAY_NAME);
			NetworkState.setStoredName(this.displayName);
			awaitingLogin = false;
		}
	}

	public final void sendPing() {
		NetworkState.queue.addElement(new Packet(routerUrl, this.secretKey, (byte)20));
	} 
	
	public final void sendJoinGame(int gameId, int limit, String format, String label, int slot) {
		Packet packet;
		(packet = new Packet(routerUrl, this.secretKey, (byte)8)).put(NetworkState.KEY_GAME_ID, new Integer(gameId));
		packet.put(NetworkState.KEY_AUTH_TOKEN, this.authToken);
		addEntry(packet, limit, format, label, slot);
	}

	public final void sendCreateGame(String name, int maxPlayers, int limit, String format, String label, int slot) {
		Packet packet;
		(packet = new Packet(routerUrl, this.secretKey, (byte)10)).put(NetworkState.KEY_NAME, name);
		packet.put(NetworkState.KEY_AUTH_TOKEN, this.authToken);
		packet.put(NetworkState.KEY_MAX_PLAYERS, new Integer(maxPlayers));
		addEntry(packet, limit, format, label, slot);
	}

	private void addEntry(Packet packet, int maxTexts, String format, String label, int id) {
		if (format == null || format.length() == 0) {
			// A null or empty format falls back to this built-in template.
			format = "{i}$${p,2}. {u} ({s})$${u}";
		}
		packet.put(NetworkState.KEY_LIMIT, new Integer(maxTexts));
		packet.put(NetworkState.KEY_FORMAT, format);
		packet.put(NetworkState.KEY_LABEL, label);
		packet.put(NetworkState.KEY_SLOT, new Integer(id));
		NetworkState.queue.addElement(packet);
	}

	public final void sendFileData(long fileId, byte[] fileData, byte fileType, String[] texts, String format) {
		Packet packet;
		(packet = new Packet(routerUrl, this.secretKey, (byte)6)).put(NetworkState.KEY_FILE_ID, new Long(fileId));
		packet.put(NetworkState.KEY_AUTH_TOKEN, this.authToken);
		packet.put(NetworkState.KEY_FILE_DATA, fileData);
		// The size entry is read from the array, so fileData must not be null.
		packet.put(NetworkState.KEY_FILE_SIZE, new Integer(fileData.length));
		packet.put(NetworkState.KEY_FILE_TYPE, new Byte(fileType));
		packet.put(NetworkState.KEY_FILE_TAGS, texts);
		packet.put(NetworkState.KEY_FORMAT, format);
		NetworkState.queue.addElement(packet);
	} 
	
	public final void sendMessage(String message) {
		Packet packet;
		(packet = new Packet(routerUrl, this.secretKey, (byte)5)).put(NetworkState.KEY_MESSAGE, message);
		NetworkState.queue.addElement(packet);
	}
	
}
