/**
 * Keeps SoftBody vertices on one side of a diagonal through an X/Z box: constrain acts only on a
 * vertex strictly inside the box and moves its X (offset 4) and Z (offset 6) onto the diagonal
 * along a 45-degree direction; translate places the box relative to its construction-time origin.
 */
public final class EdgeConstraint implements Constraint {

    private float left, originLeft, right, originRight;
    private float top, originTop, bottom, originBottom;
    /**
     * Modes 0 and 3 use the line x + z = right + top, and modes 1 and 2 use x - z = right -
     * bottom; any other value moves nothing.
     */
    private short mode;

    public EdgeConstraint(float leftX, float rightX, float topZ, float bottomZ, short mode) {
        this.left = leftX;
        this.originLeft = leftX;
        this.top = topZ;
        this.originTop = topZ;
        this.right = rightX;
        this.originRight = rightX;
        this.bottom = bottomZ;
        this.originBottom = bottomZ;
        this.mode = mode;
    }

    public final boolean constrain(SoftBody body, int index) {
        // Only process if point is inside the boundary box
        if (body.vertices[index + 4] > left && body.vertices[index + 4] < right &&
            body.vertices[index + 6] > top && body.vertices[index + 6] < bottom) {

            float half = 0.0F;

            // Each mode pushes the point back across one diagonal of the box
            switch (mode) {
                case 0:
                    // For a box from 0 to 10 on both axes and a point at x 8, z 6, half is (10 - 8
                    // - 6) / 2 = -2, so the point becomes 6, 4 and its sum is back at 10; mode 3
                    // makes the same move when the sum is below that.
                    half = (right - left - (body.vertices[index + 4] - left) - (body.vertices[index + 6] - top)) * 0.5F;
                    if (half <= 0.0F) {
                        body.vertices[index + 4] += half;
                        body.vertices[index + 6] += half;
                        body.collided = true;
                    }
                    break;

                case 1:
                    // Subtracting half from X and adding it to Z puts x - z exactly at right -
                    // bottom; mode 1 acts at or above that value, mode 2 at or below it.
                    half = (bottom - body.vertices[index + 6] - (right - body.vertices[index + 4])) * 0.5F;
                    if (half >= 0.0F) {
                        body.vertices[index + 4] -= half;
                        body.vertices[index + 6] += half;
                        body.collided = true;
                    }
                    break;

                case 2:
                    half = (bottom - body.vertices[index + 6] - (right - body.vertices[index + 4])) * 0.5F;
                    if (half <= 0.0F) {
                        body.vertices[index + 4] -= half;
                        body.vertices[index + 6] += half;
                        body.collided = true;
                    }
                    break;

                case 3:
                    half = (right - left - (body.vertices[index + 4] - left) - (body.vertices[index + 6] - top)) * 0.5F;
                    if (half >= 0.0F) {
                        body.vertices[index + 4] += half;
                        body.vertices[index + 6] += half;
                        body.collided = true;
                    }
                    break;
            }
        }

        return false;
    }

    // Move all edges to their origins shifted by the given offsets
    public final void translate(int dx, int dz) {
        // Offsets apply to the stored origins, so repeated calls set an absolute shift and do not
        // add up.
        left = originLeft + dx;
        right = originRight + dx;
        top = originTop + dz;
        bottom = originBottom + dz;
    }
}
