/**
 * Keeps vertices on one side of a circle in the XZ plane, but only vertices strictly inside the
 * rectangle; points on its edges are ignored.
 */
public final class DistanceConstraint implements Constraint {

    // Rectangular boundary bounds
    private float minX;
    private float originMinX;
    private float maxX;
    private float originMaxX;
    private float minZ;
    private float originMinZ;
    private float maxZ;
    private float originMaxZ;

    // Circle parameters: center and radius
    private float radius;
    private float centerX;
    private float originCenterX;
    private float centerZ;
    private float originCenterZ;

    // Mode: true = push points out of the circle, false = pull points into it
    private boolean insideOnly;

    /**
     * Creates a DistanceConstraint with a rectangular clip region
     * and a circular boundary.
     *
     * @param left       Left bound of rectangle
     * @param right      Right bound of rectangle
     * @param top        Top bound of rectangle
     * @param bottom     Bottom bound of rectangle
     * @param radius     Circle radius
     * @param circleX    Circle center X
     * @param circleZ    Circle center Z
     * @param insideOnly If true, points inside the circle are moved to its edge; if false, points outside
     */
    public DistanceConstraint(float left, float right,
                              float top, float bottom,
                              float radius,
                              float circleX, float circleZ,
                              boolean insideOnly) {

        this.minX = left;
        this.originMinX = left;
        this.maxX = right;
        this.originMaxX = right;
        this.minZ = top;
        this.originMinZ = top;
        this.maxZ = bottom;
        this.originMaxZ = bottom;

        this.radius = radius;
        this.centerX = circleX;
        this.originCenterX = circleX;
        this.centerZ = circleZ;
        this.originCenterZ = circleZ;

        this.insideOnly = insideOnly;
    }

    /**
     * Applies the distance constraint to a single vertex of the body.
     * Moves the point onto the circle if it violates the constraint.
     *
     * @param body  the SoftBody instance
     * @param index the starting index of the vertex in flat array
     * @return always false
     */
    public final boolean constrain(SoftBody body, int index) {
        // Check rectangular clipping
        if (body.vertices[index + 4] > minX && body.vertices[index + 4] < maxX &&
            body.vertices[index + 6] > minZ && body.vertices[index + 6] < maxZ) {

            // x, y and z sit at index + 4..6 and the previous position at index + 7..9. Only x and
            // z are tested and moved.
            float dx = body.vertices[index + 4] - centerX;
            float dz = body.vertices[index + 6] - centerZ;
            // Example: center (0, 0), radius 10, point (3, 4) gives dist 5, so x gains 5·3/5 = 3
            // and z gains 4, landing on (6, 8).
            float dist = (float) Math.sqrt(dx * dx + dz * dz);

            // Check distance constraint depending on mode
            if ((dist < radius && insideOnly) || (dist > radius && !insideOnly)) {

                // Adjust movement along radial direction
                body.vertices[index + 4] += (radius - dist) * dx / dist;
                body.vertices[index + 6] += (radius - dist) * dz / dist;

                // Pull the previous position toward the new one
                body.vertices[index + 7] += (body.vertices[index + 4] - body.vertices[index + 7]) * body.friction;
                // Y is damped as well even though the circle never moves it, so vertical motion
                // also loses the friction share on contact.
                body.vertices[index + 8] += (body.vertices[index + 5] - body.vertices[index + 8]) * body.friction;
                body.vertices[index + 9] += (body.vertices[index + 6] - body.vertices[index + 9]) * body.friction;

                // Flag body as constrained this frame
                body.collided = true;
            }
        }

        // The result does not report a move; contact is signalled only through body.collided.
        return false;
    }

    /**
     * Moves all boundaries and the circle center to their origins
     * shifted by the given offset.
     *
     * @param dx delta X
     * @param dz delta Z
     */
    public final void translate(int dx, int dz) {
        // Offsets apply to the construction values, so repeated calls replace each other rather
        // than add up; the radius is unchanged.
        minX = originMinX + dx;
        maxX = originMaxX + dx;
        centerX = originCenterX + dx;

        minZ = originMinZ + dz;
        maxZ = originMaxZ + dz;
        centerZ = originCenterZ + dz;
    }
}
