import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** ColorCycle: the car paint of the car screen, a hue step along a 30-step spectrum and a brightness in percent. */
public class ColorCycleTest {
	private final ColorCycle paint;

	public ColorCycleTest() {
		ResourceLoader.loaderClass = ColorCycleTest.class; // resources from the class path, as the MIDlet's loader finds them
		paint = new ColorCycle("/data/all_cars.bmp");
	}

	@Test
	public void hueStepsWrapAroundTheSpectrum() {
		// Backward from 0 wraps to 29. 31 steps forward from 0 end on 1, since 31 mod 30 is 1.
		paint.advanceBackward();
		assertEquals(29, paint.cyclePosition);
		paint.advanceForward();
		assertEquals(0, paint.cyclePosition);
		for (int i = 0; i < 31; i++) {
			paint.advanceForward();
		}
		assertEquals(1, paint.cyclePosition);
	}

	@Test
	public void brightnessStaysWithinItsLimits() {
		assertFalse("the paint starts as bright as it goes", paint.brighten());
		while (paint.darken()) {
		}
		// The darkest fade lands just under 60, which reads as 59.
		assertTrue(paint.fade < 60f && paint.fade > 57f);
		assertEquals(59, paint.getScaleInt());
		assertTrue(paint.brighten());
		while (paint.brighten()) {
		}
		for (int i = 0; i < paint.colors.length; i++) {
			// Even at full brightness, no color reaches 255.
			assertTrue(paint.colors[i] < 255f);
		}
	}

	@Test
	public void seekRestoresAStoredPaintWithinTheLimits() {
		paint.seek(7, 40);
		assertEquals(7, paint.cyclePosition);
		// seek() raises 40 to 60 and lowers 250 to 100.
		assertEquals(60, paint.getScaleInt());
		ColorCycle other = new ColorCycle("/data/all_cars.bmp");
		other.seek(0, 250);
		assertEquals(100, other.getScaleInt());
	}
}
