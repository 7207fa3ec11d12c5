import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Persists player preferences/progress to the RMS and reads them back.
 */
public final class GameStorage {
	public static String playerName = "";
	public static String vehicleName = "";
	public static boolean muted = false;
	public static boolean tutorialDone = true;
	public static boolean musicOn = true;
	/** Eight saved long values. */
	public static long[] unlocks = new long[8];
	public static short stars = 0;
	public static int bestTime = 0;
	public static int bestLaps = 0;
	public static int coins = 0;
	public static int level = 1;
	public static int score = 0;
	/** Shared text table. */
	public static TextTable profile;
	/** Shared font. */
	public static Font font;
	/** Marks unsaved changes. */
	public static boolean saveDirty = false;

	public static RecordStore store = null;

	/** Reads the saved values from the RMS. */
	public static final void load() {
		final byte token = 1;
		final String storeName = "MotoraverGame1";
		try {
			store = RecordStore.openRecordStore(storeName, false);
			store.closeRecordStore();
		} catch (RecordStoreException rse) {
			/* The store may not exist yet. */
		}
		try {
			store = RecordStore.openRecordStore(storeName, false);
			final byte data[] = store.getRecord(token);
			final ByteArrayInputStream bais = new ByteArrayInputStream(data);
			final DataInputStream dis = new DataInputStream(bais);
			playerName = dis.readUTF();
			vehicleName = dis.readUTF();
			muted = dis.readBoolean();
			tutorialDone = dis.readBoolean();
			musicOn = dis.readBoolean();
			for (int i = 0; i < unlocks.length; i++) {
				unlocks[i] = dis.readLong();
			}
			stars = dis.readShort();
			bestTime = dis.readInt();
			bestLaps = dis.readInt();
			coins = dis.readInt();
			level = dis.readInt();
			score = dis.readInt();
			dis.close();
			bais.close();
			store.closeRecordStore();
			store = null;
		} catch (RecordStoreException rse) {
			/* Nothing to read on a fresh install. */
		} catch (IOException ioe) {
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (RecordStoreException rse) {
		}
		store = null;
	}

	/** Writes the current values to the RMS. */
	public static final void save() {
		try {
			RecordStore.deleteRecordStore("MotoraverGame1");
		} catch (RecordStoreException rse) {
		}
		try {
			store = RecordStore.openRecordStore("MotoraverGame1", true);
		} catch (RecordStoreException rse) {
		}
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeUTF(playerName);
			dos.writeUTF(vehicleName);
			dos.writeBoolean(muted);
			dos.writeBoolean(tutorialDone);
			dos.writeBoolean(musicOn);
			for (int i = 0; i < unlocks.length; i++) {
				dos.writeLong(unlocks[i]);
			}
			dos.writeShort(stars);
			dos.writeInt(bestTime);
			dos.writeInt(bestLaps);
			dos.writeInt(coins);
			dos.writeInt(level);
			dos.writeInt(score);
			dos.close();
			baos.close();
			store.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
			store.closeRecordStore();
			store = null;
		} catch (IOException ioe) {
		} catch (RecordStoreException rse) {
		}
	}
}
