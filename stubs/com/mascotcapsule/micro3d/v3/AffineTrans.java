// Stand-in for MascotCapsule micro3d v3's AffineTrans (the real API is served nowhere):
// a 3x4 affine matrix, rotation scaled by 4096, angles in 4096ths of a full turn.
// Only the members Motoraver calls.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public AffineTrans() {
        setIdentity();
    }

    public final void setIdentity() {
        set(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0);
    }

    public final void set(AffineTrans a) {
        set(a.m00, a.m01, a.m02, a.m03, a.m10, a.m11, a.m12, a.m13, a.m20, a.m21, a.m22, a.m23);
    }

    private void set(int a00, int a01, int a02, int a03, int a10, int a11, int a12, int a13,
            int a20, int a21, int a22, int a23) {
        m00 = a00; m01 = a01; m02 = a02; m03 = a03;
        m10 = a10; m11 = a11; m12 = a12; m13 = a13;
        m20 = a20; m21 = a21; m22 = a22; m23 = a23;
    }

    /** this = this * a */
    public final void mul(AffineTrans a) {
        mul(this, a);
    }

    /** this = a * b: b's transform first, then a's. */
    public final void mul(AffineTrans a, AffineTrans b) {
        set(row(a.m00, a.m01, a.m02, b.m00, b.m10, b.m20), row(a.m00, a.m01, a.m02, b.m01, b.m11, b.m21),
                row(a.m00, a.m01, a.m02, b.m02, b.m12, b.m22), row(a.m00, a.m01, a.m02, b.m03, b.m13, b.m23) + a.m03,
                row(a.m10, a.m11, a.m12, b.m00, b.m10, b.m20), row(a.m10, a.m11, a.m12, b.m01, b.m11, b.m21),
                row(a.m10, a.m11, a.m12, b.m02, b.m12, b.m22), row(a.m10, a.m11, a.m12, b.m03, b.m13, b.m23) + a.m13,
                row(a.m20, a.m21, a.m22, b.m00, b.m10, b.m20), row(a.m20, a.m21, a.m22, b.m01, b.m11, b.m21),
                row(a.m20, a.m21, a.m22, b.m02, b.m12, b.m22), row(a.m20, a.m21, a.m22, b.m03, b.m13, b.m23) + a.m23);
    }

    private static int row(int a0, int a1, int a2, int b0, int b1, int b2) {
        return (int) (((long) a0 * b0 + (long) a1 * b1 + (long) a2 * b2) >> 12);
    }

    public final void rotationX(int angle) {
        int s = Util3D.sin(angle), c = Util3D.cos(angle);
        set(4096, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0);
    }

    public final void rotationY(int angle) {
        int s = Util3D.sin(angle), c = Util3D.cos(angle);
        set(c, 0, s, 0, 0, 4096, 0, 0, -s, 0, c, 0);
    }

    public final void rotationZ(int angle) {
        int s = Util3D.sin(angle), c = Util3D.cos(angle);
        set(c, -s, 0, 0, s, c, 0, 0, 0, 0, 4096, 0);
    }

    /**
     * The view of a camera at eye, looking along look (a direction) with up above it:
     * what lies in front of the camera comes out at positive z.
     */
    public final void lookAt(Vector3D eye, Vector3D look, Vector3D up) {
        double[] z = unit(look.x, look.y, look.z);
        double[] x = unit(up.y * z[2] - up.z * z[1], up.z * z[0] - up.x * z[2], up.x * z[1] - up.y * z[0]);
        double[] y = { z[1] * x[2] - z[2] * x[1], z[2] * x[0] - z[0] * x[2], z[0] * x[1] - z[1] * x[0] };
        set(fix(x[0]), fix(x[1]), fix(x[2]), -dot(x, eye),
                fix(y[0]), fix(y[1]), fix(y[2]), -dot(y, eye),
                fix(z[0]), fix(z[1]), fix(z[2]), -dot(z, eye));
    }

    private static double[] unit(double x, double y, double z) {
        double length = Math.sqrt(x * x + y * y + z * z);
        if (length == 0) {
            return new double[] { 0, 0, 0 };
        }
        return new double[] { x / length, y / length, z / length };
    }

    private static int dot(double[] axis, Vector3D v) {
        return (int) Math.round(axis[0] * v.x + axis[1] * v.y + axis[2] * v.z);
    }

    private static int fix(double value) {
        return (int) Math.round(value * 4096.0);
    }
}
