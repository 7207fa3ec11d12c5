// Stand-in for MascotCapsule micro3d v3's ActionTable (the real API is served nowhere):
// keeps the bytes of the MTRA animation.
package com.mascotcapsule.micro3d.v3;

public class ActionTable {
    private final byte[] data;

    public ActionTable(byte[] data) {
        this.data = data;
    }

    /** The frames of an action, in 65536ths as the real API counts them; a blank table holds one. */
    public final int getNumFrames(int action) {
        return 65536;
    }
}
