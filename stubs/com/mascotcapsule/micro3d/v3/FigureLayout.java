// Stand-in for MascotCapsule micro3d v3's FigureLayout (the real API is served nowhere):
// holds the view transform, the perspective and the screen centre a figure is drawn with.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    private final AffineTrans affineTrans = new AffineTrans();
    private int near;
    private int far;
    private int angle;
    private int centerX;
    private int centerY;

    public final void setAffineTrans(AffineTrans trans) {
        affineTrans.set(trans);
    }

    public final void setPerspective(int near, int far, int angle) {
        this.near = near;
        this.far = far;
        this.angle = angle;
    }

    public final void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }
}
