/*
 * Keeps one MicroEmulator session per JVM, made on the first start() and returned to every later
 * call. Keys go in through the display access, fields are read by reflection, and waits poll with
 * a ten-second limit.
 */
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** Boots the game headless in MicroEmulator inside the test's JVM and presses its keys as a user would. */
public final class Emulator {
	private static CCMIDlet midlet;

	public static synchronized CCMIDlet start() {
		if (midlet == null) {
			// Runs CCMIDlet with the system class loader and the jad's properties. start() is
			// synchronized, so two callers cannot boot it twice.
			Headless.main(new String[] { "--usesystemclassloader", "CCMIDlet", "--propertiesjad", "Motoraver.jad" });
			midlet = (CCMIDlet) MIDletBridge.getCurrentMIDlet();
			await("the game's canvas", () -> view() != null);
		}
		return midlet;
	}

	public static GameView view() {
		return (GameView) Display.getDisplay(midlet).getCurrent();
	}

	public static void press(int keyCode) {
		hold(keyCode, 120);
	}

	public static void hold(int keyCode, long millis) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		sleep(millis);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		// Also waits 120 ms after the release, so consecutive holds are always separated by that
		// gap.
		sleep(120);
	}

	public static Object get(Object owner, String name) {
		// A Class owner reads a static field with a null instance. Otherwise the object's class
		// and then its superclasses are searched, and the first match wins.
		Class type = owner instanceof Class ? (Class) owner : owner.getClass();
		for (; type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner instanceof Class ? null : owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	public static void await(String what, BooleanSupplier condition) {
		// Polls every 20 ms for up to 10 s, then fails the test with the given description.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
