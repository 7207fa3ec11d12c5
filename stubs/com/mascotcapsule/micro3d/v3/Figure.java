// Stand-in for MascotCapsule micro3d v3's Figure (the real API is served nowhere):
// keeps the bytes of the MBAC model, its textures and its posture.
package com.mascotcapsule.micro3d.v3;

public class Figure {
    private byte[] data;
    private Texture[] textures;
    private ActionTable action;
    private int actionIndex;
    private int frame;

    public Figure(byte[] data) {
        this.data = data;
    }

    public final void setTexture(Texture texture) {
        setTexture(new Texture[] { texture });
    }

    public final void setTexture(Texture[] textures) {
        this.textures = textures;
    }

    public final void setPosture(ActionTable action, int actionIndex, int frame) {
        this.action = action;
        this.actionIndex = actionIndex;
        this.frame = frame;
    }

    public final void dispose() {
        data = null;
        textures = null;
    }
}
