/*
 * Records a pose every frameCount calls as a compact byte stream, and plays such a stream back as
 * a blended pose on each call. A pose is a float array whose entries 0–8 hold a 3×3 rotation, with
 * its diagonal at 0, 4 and 8, and whose entries 9–11 hold a translation. Each stored sample is a
 * unit quaternion plus translation, 28 bytes, after a 14-byte header. Recording uses writeHeader,
 * writeRotation and writeMarker; playback uses readHeader, rewind and interpolate. It reads bytes
 * given to loadFrom or else the recorded buffer. Starting a recording drops any playback stream,
 * and loadFrom drops any recording.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class QuaternionRecorder {
    /**
     * Calls between recorded samples; it is also stored in the header as a short.
     */
    public int frameCount;
    /**
     * Segment length for playback; it starts equal to frameCount and is replaced by a trailing
     * short when one follows the last sample.
     */
    public int period;
    /**
     * Maximum number of samples written; calls after that are counted but not recorded.
     */
    public int capacity;
    public int writtenFrames;
    /**
     * Position inside the current playback segment, from 0 to period minus 1; a new sample is read
     * whenever it is 0.
     */
    public int cursor;
    private ByteArrayOutputStream buffer;
    private DataOutputStream writer;
    private ByteArrayInputStream inputBuffer;
    private DataInputStream reader;
    public float qw;
    public float qx;
    public float qy;
    public float qz;
    /**
     * The prev fields hold the quaternion and translation at the start of the current segment; the
     * next fields hold the ones at its end.
     */
    public float prevW;
    public float prevX;
    public float prevY;
    public float prevZ;
    public float nextW;
    public float nextX;
    public float nextY;
    public float nextZ;
    public float prevTx;
    public float prevTy;
    public float prevTz;
    public float nextTx;
    public float nextTy;
    public float nextTz;
    public float tx;
    public float ty;
    public float tz;
    /**
     * Holds the pivot-method quaternion by component index, with w at index 3.
     */
    public float[] scratch;
    /**
     * Cyclic successor of each axis, 0 to 1, 1 to 2 and 2 to 0, used to find the two non-pivot
     * axes.
     */
    public int[] axisNext;
    /**
     * Calls since the last recorded sample.
     */
    public int sampleIndex;

    public QuaternionRecorder(int period, int capacity) {
        this.period = period;
        this.frameCount = period;
        this.capacity = capacity;
        this.writtenFrames = 0;
        this.cursor = 0;
        this.buffer = null;
        this.writer = null;
        this.reader = null;
        this.inputBuffer = null;
        this.scratch = new float[4];
        this.axisNext = new int[3];
        this.axisNext[0] = 1;
        this.axisNext[1] = 2;
        this.axisNext[2] = 0;
        this.sampleIndex = 0;
    }

    /**
     * Switches to playing back the given bytes from their start and discards any recording; null
     * clears both modes, so interpolate then returns its input unchanged.
     */
    public final void loadFrom(byte[] data) {
        if (data == null) {
            this.buffer = null;
            this.writer = null;
            this.reader = null;
            this.inputBuffer = null;
            this.cursor = 0;
        } else {
            this.inputBuffer = new ByteArrayInputStream(data);
            this.reader = new DataInputStream(this.inputBuffer);
            this.buffer = null;
            this.writer = null;
            this.cursor = 0;
        }
    }

    public final boolean hasData() {
        return this.inputBuffer != null;
    }

    /**
     * Writes three caller values, then frameCount as a short. readHeader and rewind expect these
     * 14 bytes at the stream start, so this call comes before any sample. The buffer is sized for
     * the header plus capacity samples of 28 bytes.
     */
    public final void writeHeader(int car, int hue, int brightness) {
        if (this.buffer == null) {
            this.buffer = new ByteArrayOutputStream(14 + 28 * this.capacity);
            this.writer = new DataOutputStream(this.buffer);
            this.reader = null;
            this.inputBuffer = null;
        }

        try {
            this.writer.writeInt(car);
            this.writer.writeInt(hue);
            this.writer.writeInt(brightness);
            this.writer.writeShort((short) this.frameCount);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Fills out[0..2], so out needs at least three slots, and sets both frameCount and period from
     * the stored short. Without loaded data it reads the recorded buffer from its start.
     */
    public final int[] readHeader(int[] out) {
        if (this.inputBuffer == null && this.buffer != null) {
            this.inputBuffer = new ByteArrayInputStream(this.buffer.toByteArray());
            this.reader = new DataInputStream(this.inputBuffer);
        }

        if (this.inputBuffer != null && this.reader != null) {
            try {
                out[0] = this.reader.readInt();
                out[1] = this.reader.readInt();
                out[2] = this.reader.readInt();
                this.frameCount = this.period = this.reader.readShort();
            } catch (Exception e) {
                e.getMessage();
            }
        }

        return out;
    }

    /**
     * Forces a sample now by setting the counter one short of frameCount, then appends the number
     * of calls since the previous sample as a short. interpolate reads that short as the last
     * segment's length. The short is written even when capacity is full.
     */
    public final void writeMarker(float[] matrix) {
        short previousIndex = (short) this.sampleIndex;
        this.sampleIndex = this.frameCount - 1;
        this.writeRotation(matrix);

        try {
            this.writer.writeShort(previousIndex);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    // Every frameCount calls, converts the rotation part of the matrix to a
    // normalized quaternion and records it together with the translation.
    public final void writeRotation(float[] matrix) {
        float trace;
        // Sums the diagonal entries 0, 4 and 8; the pivot axis starts at 0 either way. For the
        // identity matrix the trace is 3, giving root 2, qw 1 and qx, qy, qz all 0.
        int axis = (trace = matrix[0] + matrix[4] + matrix[8]) > 0 ? 0 : 0;
        // The counter advances on every call, including after capacity is reached.
        ++this.sampleIndex;
        if (this.writtenFrames >= this.capacity) {
            return;
        }

        // With frameCount 3 the counter reaches 3 on the third, sixth and ninth call, so one call
        // in three is recorded.
        if (this.writtenFrames < this.capacity && this.sampleIndex == this.frameCount) {
            this.sampleIndex = 0;
            // A recording without a header starts its buffer here and drops any playback stream,
            // which is later rebuilt from the new bytes.
            if (this.buffer == null) {
                this.buffer = new ByteArrayOutputStream(14 + 28 * this.capacity);
                this.writer = new DataOutputStream(this.buffer);
                this.reader = null;
                this.inputBuffer = null;
            }

            float root;
            // With a positive trace, w is computed first and the other components come from
            // differences of mirrored off-diagonal entries, which avoids dividing by a value near
            // zero.
            if (trace > 0.0f) {
                root = (float) Math.sqrt(trace + 1.0f);
                this.qw = root / 2.0f;
                trace = 0.5f / root;
                this.qx = (matrix[7] - matrix[5]) * trace;
                this.qy = (matrix[2] - matrix[6]) * trace;
                this.qz = (matrix[3] - matrix[1]) * trace;
            } else {
                // Otherwise the largest diagonal entry picks the pivot axis, and its component is
                // computed first for the same reason.
                if (matrix[4] > matrix[0]) {
                    axis = 1;
                }

                if (matrix[8] > matrix[axis * 4]) {
                    axis = 2;
                }

                int second = this.axisNext[axis];
                int third = this.axisNext[second];
                trace = (float) Math.sqrt(matrix[axis * 4] - (matrix[second * 4] + matrix[third * 4]) + 1.0D);
                this.scratch[axis] = trace * 0.5f;
                // A zero root is not divided by; the scale stays 0, so the remaining components
                // come out 0.
                if (trace != 0.0D) {
                    trace = 0.5f / trace;
                }

                this.scratch[3] = (matrix[second + third * 3] - matrix[third + second * 3]) * trace;
                this.scratch[second] = (matrix[axis + second * 3] + matrix[second + axis * 3]) * trace;
                this.scratch[third] = (matrix[axis + third * 3] + matrix[third + axis * 3]) * trace;
                this.qx = this.scratch[0];
                this.qy = this.scratch[1];
                this.qz = this.scratch[2];
                this.qw = this.scratch[3];
            }

            // Normalizes so each stored sample is a unit quaternion.
            root = (float) Math.sqrt(this.qx * this.qx + this.qy * this.qy +
                    this.qz * this.qz + this.qw * this.qw);
            this.qx /= root;
            this.qy /= root;
            this.qz /= root;
            this.qw /= root;

            try {
                // Each sample is seven 4-byte ints: x, y, z and w, then translation entries 9, 10
                // and 11. This gives the 28 bytes per sample assumed in the buffer size.
                this.writer.writeInt(Float.floatToIntBits(this.qx));
                this.writer.writeInt(Float.floatToIntBits(this.qy));
                this.writer.writeInt(Float.floatToIntBits(this.qz));
                this.writer.writeInt(Float.floatToIntBits(this.qw));
                this.writer.writeInt(Float.floatToIntBits(matrix[9]));
                this.writer.writeInt(Float.floatToIntBits(matrix[10]));
                this.writer.writeInt(Float.floatToIntBits(matrix[11]));
            } catch (Exception e) {
                e.getMessage();
            }

            // Write errors are swallowed above, and the sample still counts toward capacity.
            ++this.writtenFrames;
        }
    }

    /**
     * Prepares playback from the first sample: it builds a stream from the recorded bytes if none
     * exists, then returns to the stream start and passes the header.
     */
    public final void rewind() {
        if (this.reader == null && this.buffer != null) {
            this.inputBuffer = new ByteArrayInputStream(this.buffer.toByteArray());
            this.reader = new DataInputStream(this.inputBuffer);
        }

        if (this.reader != null) {
            try {
                // A ByteArrayInputStream that was never marked resets to its starting position.
                this.reader.reset();
                // skip the 14-byte header (three ints and a short)
                this.reader.skip(14L);
            } catch (Exception e) {
                e.getMessage();
            }
        }

    }

    /**
     * Returns a copy of the recorded bytes, or null when nothing has been recorded or after
     * loadFrom.
     */
    public final byte[] toBytes() {
        return this.buffer != null ? this.buffer.toByteArray() : null;
    }

    // Blends linearly between the previous and next recorded samples and
    // writes the resulting rotation and translation into the matrix.
    public final float[] interpolate(float[] matrix) {
        // With no stream of either kind, the matrix passes through unchanged.
        if (this.inputBuffer == null && this.buffer == null) {
            return matrix;
        }

        try {
            float t;
            // At a segment boundary with nothing left to read, only entry 10 is set to -1000 and
            // period goes back to frameCount; the rest of the matrix is left as passed in.
            if (this.reader != null && this.cursor == 0 && this.reader.available() == 0) {
                matrix[10] = -1000.0f;
                this.period = this.frameCount;
                return matrix;
            }

            // Playing back a recording with no loaded stream reads its first sample into both prev
            // and next, so the shift below starts the first segment from that sample.
            if (this.inputBuffer == null && this.buffer != null) {
                this.inputBuffer = new ByteArrayInputStream(this.buffer.toByteArray());
                this.reader = new DataInputStream(this.inputBuffer);
                if (this.reader.available() == 0) {
                    return matrix;
                }

                this.cursor = 0;
                this.prevX = Float.intBitsToFloat(this.reader.readInt());
                this.prevY = Float.intBitsToFloat(this.reader.readInt());
                this.prevZ = Float.intBitsToFloat(this.reader.readInt());
                this.prevW = Float.intBitsToFloat(this.reader.readInt());
                this.prevTx = Float.intBitsToFloat(this.reader.readInt());
                this.prevTy = Float.intBitsToFloat(this.reader.readInt());
                this.prevTz = Float.intBitsToFloat(this.reader.readInt());
                // Exactly 2 bytes left means the trailing short from writeMarker, which sets the
                // final segment's length.
                if (this.reader.available() == 2) {
                    this.period = this.reader.readShort();
                }

                this.nextX = this.prevX;
                this.nextY = this.prevY;
                this.nextZ = this.prevZ;
                this.nextW = this.prevW;
                this.nextTx = this.prevTx;
                this.nextTy = this.prevTy;
                this.nextTz = this.prevTz;
            }

            // At each segment start, the old end sample becomes the new start and the following
            // sample is read as the new end.
            if (this.cursor == 0) {
                this.prevX = this.nextX;
                this.prevY = this.nextY;
                this.prevZ = this.nextZ;
                this.prevW = this.nextW;
                this.prevTx = this.nextTx;
                this.prevTy = this.nextTy;
                this.prevTz = this.nextTz;
                this.nextX = Float.intBitsToFloat(this.reader.readInt());
                this.nextY = Float.intBitsToFloat(this.reader.readInt());
                this.nextZ = Float.intBitsToFloat(this.reader.readInt());
                this.nextW = Float.intBitsToFloat(this.reader.readInt());
                this.nextTx = Float.intBitsToFloat(this.reader.readInt());
                this.nextTy = Float.intBitsToFloat(this.reader.readInt());
                this.nextTz = Float.intBitsToFloat(this.reader.readInt());
                if (this.reader.available() == 2) {
                    this.period = this.reader.readShort();
                }
            }

            float dot;
            // q and -q give the same rotation, so with a negative dot product the blend runs
            // toward -next and takes the shorter arc. For example, t of 0.25 gives prev - 0.25 ×
            // (next + prev).
            if ((dot = this.prevX * this.nextX + this.prevY * this.nextY + this.prevZ * this.nextZ + this.prevW * this.nextW) < 0.0f) {
                t = (float) this.cursor / (float) this.period;
                this.qx = this.prevX - t * (this.nextX + this.prevX);
                this.qy = this.prevY - t * (this.nextY + this.prevY);
                this.qz = this.prevZ - t * (this.nextZ + this.prevZ);
                this.qw = this.prevW - t * (this.nextW + this.prevW);
            } else {
                t = (float) this.cursor / (float) this.period;
                this.qx = this.prevX + t * (this.nextX - this.prevX);
                this.qy = this.prevY + t * (this.nextY - this.prevY);
                this.qz = this.prevZ + t * (this.nextZ - this.prevZ);
                this.qw = this.prevW + t * (this.nextW - this.prevW);
            }

            // Linear blending shortens the quaternion between the two ends, so it is renormalized
            // before conversion.
            t = (float) Math.sqrt(this.qx * this.qx + this.qy * this.qy + this.qz * this.qz + this.qw * this.qw);
            this.qx /= t;
            this.qy /= t;
            this.qz /= t;
            this.qw /= t;

            // Translation uses the same t: with period 4 and cursor 1, t is 0.25, so tx lies a
            // quarter of the way from prevTx to nextTx.
            t = (float) this.cursor / (float) this.period;
            this.tx = this.prevTx + t * (this.nextTx - this.prevTx);
            this.ty = this.prevTy + t * (this.nextTy - this.prevTy);
            this.tz = this.prevTz + t * (this.nextTz - this.prevTz);

            // Standard unit-quaternion-to-rotation conversion into the same entry layout that
            // writeRotation reads, with the translation in entries 9 to 11.
            double xx = this.qx * this.qx;
            double xy = this.qx * this.qy;
            double xz = this.qx * this.qz;
            double xw = this.qx * this.qw;
            double yy = this.qy * this.qy;
            double yz = this.qy * this.qz;
            double yw = this.qy * this.qw;
            double zz = this.qz * this.qz;
            double zw = this.qz * this.qw;
            matrix[0] = (float) (1.0D - 2.0D * (yy + zz));
            matrix[1] = (float) (2.0D * (xy - zw));
            matrix[2] = (float) (2.0D * (xz + yw));
            matrix[3] = (float) (2.0D * (xy + zw));
            matrix[4] = (float) (1.0D - 2.0D * (xx + zz));
            matrix[5] = (float) (2.0D * (yz - xw));
            matrix[6] = (float) (2.0D * (xz - yw));
            matrix[7] = (float) (2.0D * (yz + xw));
            matrix[8] = (float) (1.0D - 2.0D * (xx + yy));
            matrix[9] = this.tx;
            matrix[10] = this.ty;
            matrix[11] = this.tz;
            // The cursor wraps at period, so the next call reads a new sample.
            ++this.cursor;
            if (this.cursor == this.period) {
                this.cursor = 0;
            }
        } catch (Exception e) {
            e.getMessage();
        }

        return matrix;
    }
}
