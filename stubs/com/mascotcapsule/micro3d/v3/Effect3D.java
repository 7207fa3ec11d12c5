// Stand-in for MascotCapsule micro3d v3's Effect3D (the real API is served nowhere):
// the light, shading, transparency and toon texture a figure is drawn with.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    private final Object light;
    private final int shading;
    private final boolean transparency;
    private final Texture toonTexture;

    /** The light is always null in Motoraver's calls. */
    public Effect3D(Object light, int shading, boolean isEnableTrans, Texture tex) {
        this.light = light;
        this.shading = shading;
        this.transparency = isEnableTrans;
        this.toonTexture = tex;
    }
}
