import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The link to the Neutron router: NetworkHub queues its packets here, they go
 * out one at a time, each on a PacketSender of its own, and each answer is
 * handed on to NetworkHub.onResponse and to the AppContext.
 */
public final class NetworkState {

	/** Parameter keys, as the router reads and writes them. */
	public static final Byte KEY_NAME = new Byte((byte) 2);
	public static final Byte KEY_PASSWORD = new Byte((byte) 3);
	public static final Byte KEY_DISPLAY_NAME = new Byte((byte) 4);
	public static final Byte KEY_INITIAL_USER = new Byte((byte) 5);
	public static final Byte KEY_INITIAL_PASSWORD = new Byte((byte) 6);
	public static final Byte KEY_CLIENT_VERSION = new Byte((byte) 7);
	public static final Byte KEY_CUSTOM_DATA = new Byte((byte) 8);
	public static final Byte KEY_AUTH_TOKEN = new Byte((byte) 9);
	public static final Byte KEY_GAME_ID = new Byte((byte) 10);
	public static final Byte KEY_MAX_PLAYERS = new Byte((byte) 11);
	public static final Byte KEY_LIMIT = new Byte((byte) 12);
	public static final Byte KEY_FORMAT = new Byte((byte) 13);
	public static final Byte KEY_LABEL = new Byte((byte) 14);
	public static final Byte KEY_SLOT = new Byte((byte) 15);
	public static final Byte KEY_FILE_ID = new Byte((byte) 16);
	public static final Byte KEY_FILE_DATA = new Byte((byte) 17);
	public static final Byte KEY_FILE_SIZE = new Byte((byte) 18);
	public static final Byte KEY_FILE_TYPE = new Byte((byte) 19);
	public static final Byte KEY_FILE_TAGS = new Byte((byte) 20);
	public static final Byte KEY_MESSAGE = new Byte((byte) 21);
	public static final Byte KEY_USERNAME = new Byte((byte) 22);
	public static final Byte KEY_ROOM_ID = new Byte((byte) 23);
	public static final Byte KEY_MAX_ACTOR = new Byte((byte) 24);
	public static final Byte KEY_ROOM_STATE = new Byte((byte) 25);
	public static final Byte KEY_ACTOR_LIST = new Byte((byte) 26);

	/**
	 * Both must be set before the first answer: deliverAnswer() calls them.
	 */
	public static NetworkHub hub;
	public static AppContext appContext;

	/** The packet under way (or the last one sent). */
	public static Packet packet;
	/** The packets waiting to be sent, oldest first. */
	public static Vector queue = new Vector();
	/**
	 * Volatile: it is set on the game's thread and cleared in deliverAnswer() on the sender's
	 * thread.
	 */
	public static volatile boolean sending = false;

	/** Milliseconds between two polls of the router, and the router's own settings for it. */
	public static int pollFreq = 1000;
	public static int pollIdle = 30000;
	public static int pollMult = 1;
	/**
	 * Starts at the idle rate, 30000 ms.
	 */
	public static int pollInterval = pollIdle;

	private static PacketSender sender = null;

	/**
	 * Sends the next queued packet once the one under way is answered; one that
	 * reached no router (status 42, which PacketSender does not hand on) is handed
	 * on here.
	 */
	public final void step() {
		// Later steps repeat this call. With sending cleared, it then only closes the sender
		// again.
		if (packet.status == 42) {
			deliverAnswer(packet);
		}
		if (!sending && !queue.isEmpty()) {
			// The previous sender is stopped before a new one takes the next packet.
			if (sender != null) {
				sender.stop();
			}
			packet = (Packet) queue.elementAt(0);
			queue.removeElementAt(0);
			// Set before sending, so the next step() does not send another packet meanwhile.
			sending = true;
			sender = new PacketSender(this);
			sender.sendPacket(packet);
		}
	}

	/** Hands the answered packet on; the answer of a packet given up (hub.clearQueue) is dropped. */
	public static final void deliverAnswer(Packet answer) {
		// An answer to an earlier packet is dropped.
		if (answer != packet) {
			return;
		}
		sender.close();
		// Cleared sending means the packet was given up, so its answer goes no further.
		if (!sending) {
			return;
		}
		hub.onResponse(answer);
		appContext.receive(answer);
		// Cleared last, so no next packet starts before this answer is handed on.
		sending = false;
	}

	/** The display name the router gave at the last first login, or null. */
	public static final String loadDisplayName() {
		RecordStore store = null;
		try {
			// false: a missing store throws, which gives null.
			store = RecordStore.openRecordStore("MotoraverNeutron", false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			String name = in.readUTF();
			store.closeRecordStore();
			return name;
		} catch (Exception e) {
			closeStore(store);
			return null;
		}
	}

	public static final void setStoredName(String name) {
		RecordStore store = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new DataOutputStream(bytes).writeUTF(name);
			store = RecordStore.openRecordStore("MotoraverNeutron", true);
			// The first record of a new store gets id 1 in RMS; later names overwrite it.
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes.toByteArray(), 0, bytes.size());
			} else {
				store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
			}
			store.closeRecordStore();
		} catch (Exception e) {
			closeStore(store);
		}
	}

	/** Closes a store that a failed read or write left open. */
	private static final void closeStore(RecordStore store) {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}
}
