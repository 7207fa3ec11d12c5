// Stand-in for MascotCapsule micro3d v3's Texture (the real API is served nowhere):
// keeps the bytes of the BMP it is made from.
package com.mascotcapsule.micro3d.v3;

public class Texture {
    private byte[] data;
    private final boolean forModel;

    public Texture(byte[] data, boolean isForModel) {
        this.data = data;
        this.forModel = isForModel;
    }

    public final void dispose() {
        data = null;
    }
}
