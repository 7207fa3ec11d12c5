// Stand-in for MascotCapsule micro3d v3's Util3D (the real API is served nowhere):
// sine and cosine of an angle in 4096ths of a full turn, as 4096-scaled ints.
package com.mascotcapsule.micro3d.v3;

public class Util3D {
    public static final int sin(int angle) {
        return (int) Math.round(Math.sin(angle * Math.PI / 2048.0) * 4096.0);
    }

    public static final int cos(int angle) {
        return (int) Math.round(Math.cos(angle * Math.PI / 2048.0) * 4096.0);
    }
}
