/*
 * Keeps saved settings and progress in static fields and moves them to and from record 1 of a
 * single RMS record store. save() deletes the store, recreates it and writes every field in a
 * fixed order with DataOutputStream. load() reads them back in the same order with
 * DataInputStream, so the two field lists must change together. Failures are swallowed, which
 * leaves fields at their previous or default values.
 */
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
	public static String password = "";
	public static boolean muted = false;
	public static boolean musicOn = true;
	public static boolean vibrationOn = true;
	/** Eight saved long values. */
	public static long[] bestTimes = new long[8];
	public static short stars = 0;
	public static int selectedCar = 0;
	public static int carColor = 0;
	public static int carBrightness = 0;
	public static int language = 1;
	public static int score = 0;
	/** Shared text table. */
	public static TextTable textTable;
	/** Shared font. */
	public static Font font;
	/** Set while the input form is shown. */
	public static boolean formShowing = false;

	public static RecordStore store = null;

	/** Reads the saved values from the RMS. */
	public static final void load() {
		final byte recordId = 1;
		final String storeName = "MotoraverGame1";
		try {
			store = RecordStore.openRecordStore(storeName, false);
			store.closeRecordStore();
		} catch (RecordStoreException rse) {
			/* The store may not exist yet. */
		}
		// The store is opened without creating it, so a missing store raises RecordStoreException
		// and load() leaves every field unchanged.
		try {
			store = RecordStore.openRecordStore(storeName, false);
			final byte data[] = store.getRecord(recordId);
			final ByteArrayInputStream bais = new ByteArrayInputStream(data);
			final DataInputStream dis = new DataInputStream(bais);
			playerName = dis.readUTF();
			password = dis.readUTF();
			muted = dis.readBoolean();
			musicOn = dis.readBoolean();
			vibrationOn = dis.readBoolean();
			// Reads exactly bestTimes.length longs, eight, matching save(); a record written with
			// a different count would shift every later field.
			for (int i = 0; i < bestTimes.length; i++) {
				bestTimes[i] = dis.readLong();
			}
			stars = dis.readShort();
			selectedCar = dis.readInt();
			carColor = dis.readInt();
			carBrightness = dis.readInt();
			language = dis.readInt();
			score = dis.readInt();
			dis.close();
			bais.close();
			store.closeRecordStore();
			store = null;
		} catch (RecordStoreException rse) {
			/* Nothing to read on a fresh install. */
		} catch (IOException ioe) {
		}
		// Closes the store if reading stopped part way, since store is set to null only after a
		// full read.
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
			// Deleting first means the new store's first addRecord gets ID 1, the ID load() reads.
			// A missing store just raises an exception, which is ignored.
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
			dos.writeUTF(password);
			dos.writeBoolean(muted);
			dos.writeBoolean(musicOn);
			dos.writeBoolean(vibrationOn);
			for (int i = 0; i < bestTimes.length; i++) {
				dos.writeLong(bestTimes[i]);
			}
			dos.writeShort(stars);
			dos.writeInt(selectedCar);
			dos.writeInt(carColor);
			dos.writeInt(carBrightness);
			dos.writeInt(language);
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
