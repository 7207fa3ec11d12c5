import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

/** Applies affine transforms to vectors. */
public final class AffineVectors {
    /**
     * Multiplies the vector by the matrix (fixed point, 4096 = 1) and adds its
     * translation.
     * 
     * @param matrix transformation matrix
     * @param v vector to transform
     * @param result receives the transformed vector
     * @return result
     */
    public static final Vector3D transformVector(AffineTrans matrix,
        Vector3D v,
        Vector3D result) {
        // Each product is widened to long before the shift so a coordinate times a 4096-scaled
        // element cannot overflow int; e.g. x 1000 times m00 4096 gives 4096000 >> 12 = 1000.
        final long x = ((((long)v.x * matrix.m00 >> 12) +
            ((long)v.y * matrix.m01 >> 12) +
            ((long)v.z * matrix.m02 >> 12)) +
            matrix.m03);
        final long y = (((((long)v.x * matrix.m10 >> 12) +
            ((long)v.y * matrix.m11 >> 12)) +
            ((long)v.z * matrix.m12 >> 12)) +
            matrix.m13);
        final long z = ((((long)v.x * matrix.m20 >> 12) +
            ((long)v.y * matrix.m21 >> 12) +
            ((long)v.z * matrix.m22 >> 12)) +
            matrix.m23);

        // The narrowing cast truncates any result outside int range.
        result.x = (int)x;
        result.y = (int)y;
        result.z = (int)z;

        return result;
    }
}
