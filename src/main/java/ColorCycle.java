import com.mascotcapsule.micro3d.v3.Texture;

/**
 * Cycles the palette colours of a texture by moving one colour component
 * towards another in steps, and scales their brightness.
 */

public final class ColorCycle {
	public byte[] data = null;
	public float[] colors = null;
	public float[] deltas = null;
	public int currentVector = 0;
	public int nextVector = 1;
	public int frame = 0;
	public boolean forward = true;
	/** Position in the 30-step cycle, counted by advanceForward/advanceBackward. */
	public int cyclePosition = 0;
	public float fade = 100f;

	/** Loads the texture data from the named resource. */
	public ColorCycle(String name) {
		loadFrom(name);
	}

	public final int getScaleInt() {
		return (int) fade;
	}

	/**
	 * Per entry, the gap between the two chosen components split over NUM_STEPS; e.g. 200 and 100
	 * give 20 per step.
	 */
	private void updateDeltas() {
		/*
		 * The deltas[] array holds the maximum change in each color per step.
		 */
		for (int i = 0; i < colors.length; i += 4)
			deltas[i / 4] = Math.abs(colors[i + currentVector]
					- colors[i + nextVector])
					/ NUM_STEPS;
	}

	private void init() {
		// 74 palette entries of 4 bytes, read from data at offset 102, the same offset writeBack()
		// writes to.
		colors = new float[296];

		for (int i = 102; i < 398; i += 4)
			for (int j = 0; j < 4; j += 1)
				colors[i + j - 102] = toUnsigned(data[i + j]);

		deltas = new float[74];
		updateDeltas();

		/* Run one full set of steps. */
		for (int i = 0; i < NUM_STEPS; i++)
			stepColors();

		/* Brighten as far as possible without clipping. */
		while (brighten())
			;

		// Brightening raised fade as well; resetting it makes the brightened palette count as 100
		// percent.
		fade = 100f;
	}

	public final void seek(int numFrames, int scale) {
		// Clamps scale to 60..100; anything at or below 60 becomes 60.
		if (scale > 60) {
			if (scale > 100)
				scale = 100;
		} else
			scale = 60;

		for (int i = 0; i < numFrames; i++)
			advanceForward();
		setScale(scale);
	}

	/** Scales the color by a percentage. */
	public final void setScale(int scale) {
		fade = (float) scale;
		// The percentage applies to the already-scaled colours, so calls compound: two calls with
		// 80 leave 64 percent. Only the first three bytes of each entry change, clamped to 0..255.
		for (int i = 0; i < colors.length; i += 4)
			for (int j = 0; j < 3; j += 1)
				colors[i + j] = Math.max(0, Math.min((colors[i + j]
						* (float) scale / 100), 255f));
	}

	private void writeBack() {
		for (int i = 0; i < colors.length; i += 4)
			for (int j = 0; j < 4; j += 1)
				data[102 + i + j] = toByte(colors[i + j]);
	}

	private void loadFrom(String name) {
		data = ResourceLoader.loadBytes(name);

		/*
		 * Grab the colours out into the colours[] array as floating point
		 * numbers.
		 */
		init();
	}

	public final Texture toTexture()

	{
		/* Write the current colours back into the texture data. */
		writeBack();

		/* Collect garbage before creating the texture. */
		System.gc();

		return new Texture(data, true);
	}

	private void wrapIndices() {
		// Indices start in 0..2 and move by at most 2 per call, so a single add or subtract of 3
		// brings them back into range.
		if (currentVector >= 3)
			currentVector -= 3;
		if (currentVector <= -1)
			currentVector += 3;

		if (nextVector >= 3)
			nextVector -= 3;
		if (nextVector <= -1)
			nextVector += 3;
	}

	private void startCycle(boolean forwards) {
		forward = forwards;

		// Reversing mirrors the frame counter; with 5 steps, frame 1 becomes 3.
		frame = NUM_STEPS - frame - 1;
		if (forward)
			currentVector = nextVector + 2;
		else
			currentVector = nextVector - 2;

		wrapIndices();

		/* Take one step in the new direction. */
		stepColors();
	}

	private static final int NUM_STEPS = 5;

	/**
	 * Makes a step in the animation. Note that due to the nature of the
	 * algorithm, deltas[] has to change as we get new vector indices.
	 */
	private void stepColors() {
		for (int i = 0; i < colors.length; i += 4) {
			// Moves each entry's next component one delta towards the current one.
			colors[i + nextVector] = colors[i + nextVector] < colors[i
					+ currentVector] ? colors[i + nextVector]
					+ deltas[i / 4] : colors[i + nextVector] - deltas[i / 4];
		}

		frame++;
		if (frame >= NUM_STEPS) {
			for (int i = 0; i < colors.length; i += 4) {
				// The last step copies the exact value so rounding in the deltas does not build up
				// across runs.
				colors[i + nextVector] = colors[i + currentVector];
			}

			if (forward) {
				// Adding 2 then wrapping equals stepping one index back modulo 3.
				nextVector += 2;
				currentVector += 2;
			} else {
				nextVector -= 2;
				currentVector -= 2;
			}

			wrapIndices();
			frame = 0;

			updateDeltas();
		}
	}

	public final void advanceForward() {
		if (!forward)
			startCycle(true);
		stepColors();

		/* The algorithm is cyclical. */
		cyclePosition++;
		// cyclePosition stays within 0..29.
		cyclePosition = Math.abs(cyclePosition) == 30 ? 0 : cyclePosition;
	}

	public final void advanceBackward() {
		if (forward)
			startCycle(false);
		stepColors();

		/* The algorithm is cyclical. */
		cyclePosition--;
		cyclePosition = Math.abs(cyclePosition) == 30 ? 0 : cyclePosition;
		// Backward from 0 gives -1, which becomes 29.
		cyclePosition = cyclePosition < 0 ? 30 + cyclePosition : cyclePosition;
	}

	public final boolean brighten() {
		/* Guess if we can safely fade it in. If so, do it. */
		float fakeColor = 0;
		for (int i = 0; i < colors.length; i += 4) {
			fakeColor = Math.max(fakeColor, Math.max(colors[i], Math.max(
					colors[i + 1], colors[i + 2])));
		}

		float fadeScale = 5f;

		// Brightens by 5 percent only if the brightest component stays under 255; e.g. 240 becomes
		// 252, but 243 would reach 255.15 and stops the loop in init().
		if (fakeColor + fakeColor * fadeScale / 100 < 255) {
			for (int i = 0; i < colors.length; i += 4)
				for (int j = 0; j < 3; j++)
					colors[i + j] += colors[i + j] * fadeScale / 100;
			fade += fade * fadeScale / 100;

			// The gaps scaled with the colours, so the per-step deltas must be recomputed.
			updateDeltas();
			return true;
		}

		return false;
	}

	public final boolean darken() {
		/* Guess if we can safely fade it out. If so, do it. */
		float fakeColor = 255;
		for (int i = 0; i < colors.length; i += 4) {
			fakeColor = Math.min(fakeColor, Math.min(colors[i], Math.min(
					colors[i + 1], colors[i + 2])));
		}

		float fadeScale = 5f;

		// Stops once the darkest component is at or below 1.6 or fade is at or below 60.
		if (fakeColor - fakeColor * fadeScale / 100 > 0
				&& fakeColor > MINIMAL_BRIGHTNESS && fade > 60) {
			for (int i = 0; i < colors.length; i += 4)
				for (int j = 0; j < 3; j++)
					colors[i + j] -= colors[i + j] * fadeScale / 100;
			fade -= fade * fadeScale / 100;

			updateDeltas();
			return true;
		}

		return false;
	}

	private final int toUnsigned(byte value) {
		// Maps a signed byte to 0..255; e.g. -1 becomes 255.
		return value < 0 ? BYTE_RANGE + value : value;
	}

	private final byte toByte(float value) {
		// Inverse of toUnsigned; e.g. 255 becomes -1, and fractions are truncated.
		return (byte) (value >= 128 ? -BYTE_RANGE + value : value);
	}

	/** Offset between signed and unsigned byte values. */
	private static final int BYTE_RANGE = 256;

	/**
	 * If one of the color components has dropped under this value, the
	 * brightness cannot be lowered any longer.
	 */
	private static final float MINIMAL_BRIGHTNESS = 1.6f;
}
