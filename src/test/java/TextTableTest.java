/*
 * Sets each of the six languages in turn on one TextTable and checks that every id in USED gives a
 * non-null string with more than blanks.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextTableTest {
	/** Every text id the game's code asks for. */
	private static final int[] USED = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 18, 19, 20, 21, 22, 23,
			24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 37, 38, 39, 40, 41, 42, 43, 45, 47, 49, 50, 51, 52, 53, 54, 55, 56, 57,
			58, 59, 60, 61, 62, 63, 64, 65, 66, 119, 120 };

	@Test
	public void everyUsedTextExistsInAllSixLanguages() {
		TextTable table = new TextTable();
		for (int language = 0; language < 6; language++) {
			table.setLanguage(language);
			for (int id : USED) {
				String text = table.getString(id);
				// Because of trim(), a text made only of spaces fails the same way a missing one
				// does.
				assertTrue("id " + id + " language " + language, text != null && text.trim().length() > 0);
			}
		}
	}
}
