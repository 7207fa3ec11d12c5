import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** The credits page: F2 asks the platform to open the web address, then the game quits. */
public class CreditsTest {
	@Test
	public void f2OpensTheWebAddressThenQuits() {
		Vector urls = new Vector();
		// Collects the platform request that the emulator reports.
		Message.addListener((level, title, text, error) -> urls.addElement(title + text));
		MenuDriver.boot();
		MenuDriver.awaitMenu();
		MenuDriver.open(27, 11);
		MenuDriver.key(-7);
		// The request is checked after the MIDlet has ended, and only one may have been made.
		Emulator.await("the MIDlet to end", () -> (Boolean) Emulator.get(Emulator.start(), "destroyed"));
		Emulator.await("the platform request", () -> urls.size() > 0);
		assertEquals(1, urls.size());
		assertTrue(urls.elementAt(0).toString().contains("http://wap.publisher.example/redirect/motoraver-None-/"));
	}
}
