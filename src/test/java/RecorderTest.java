import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** QuaternionRecorder: the replay of a race (RaceScene records the cars each step, then plays them back). */
public class RecorderTest {
	/** The car's pose as Vehicle.fillPose hands it over: x, y, z axis columns, then the position. */
	private static float[] pose(double yawDegrees, float x) {
		// A turn of yawDegrees about y: x axis (cos, 0, -sin), z axis (sin, 0, cos). At 90 the x
		// axis is (0, 0, -1).
		float c = (float) Math.cos(Math.toRadians(yawDegrees)), s = (float) Math.sin(Math.toRadians(yawDegrees));
		return new float[] { c, 0, -s, 0, 1, 0, s, 0, c, x, 50, 8192 };
	}

	private static final double[] YAWS = { 30, 150, 200, 260 };

	@Test
	public void aRecordedDrivePlaysBackAndLoops() {
		// Each yaw pose follows a pose(0, 0) write, and only the yaw poses come back as samples:
		// one per two writes.
		QuaternionRecorder recorder = new QuaternionRecorder(2, 600); // a sample every 2nd step
		recorder.writeHeader(3, 17, 40);
		for (int i = 0; i < YAWS.length; i++) {
			recorder.writeRotation(pose(0, 0));
			recorder.writeRotation(pose(YAWS[i], 1000 * i));
		}

		QuaternionRecorder player = new QuaternionRecorder(20, 600);
		player.loadFrom(recorder.toBytes());
		assertArrayEquals("the header (car, paint) comes back", new int[] { 3, 17, 40 }, player.readHeader(new int[3]));
		float[] m = new float[12];
		player.interpolate(m);
		player.interpolate(m);
		for (int i = 0; i < YAWS.length - 1; i++) {
			assertArrayEquals("sample " + i + " at yaw " + YAWS[i], pose(YAWS[i], 1000 * i), player.interpolate(m), 1e-4f);
			player.interpolate(m); // halfway to the next sample
		}
		assertEquals("the end", -1000f, player.interpolate(m)[10], 0f);

		player.rewind();
		player.interpolate(m);
		player.interpolate(m);
		assertArrayEquals("from the start again", pose(YAWS[0], 0), player.interpolate(m), 1e-4f);
	}

	@Test
	public void recordingStopsWhenFull() {
		QuaternionRecorder recorder = new QuaternionRecorder(1, 3);
		recorder.writeHeader(-1, -1, -1);
		for (int i = 0; i < 10; i++) {
			recorder.writeRotation(pose(10 * i, i));
		}
		// With capacity 3, only 3 of the 10 writes are kept: 14 + 3 * 28 = 98 bytes.
		assertEquals(14 + 3 * 28, recorder.toBytes().length);
	}
}
