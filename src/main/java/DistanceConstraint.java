public final class DistanceConstraint implements Constraint {

    // Rectangular boundary bounds
    private float minX;
    private float originMinX;
    private float maxX;
    private float originMaxX;
    private float minY;
    private float originMinY;
    private float maxY;
    private float originMaxY;

    // Circle parameters: center and radius
    private float radius;
    private float centerX;
    private float originCenterX;
    private float centerY;
    private float originCenterY;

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
     * @param circleY    Circle center Y
     * @param insideOnly If true, points inside the circle are moved to its edge; if false, points outside
     */
    public DistanceConstraint(float left, float right,
                              float top, float bottom,
                              float radius,
                              float circleX, float circleY,
                              boolean insideOnly) {

        this.minX = left;
        this.originMinX = left;
        this.maxX = right;
        this.originMaxX = right;
        this.minY = top;
        this.originMinY = top;
        this.maxY = bottom;
        this.originMaxY = bottom;

        this.radius = radius;
        this.centerX = circleX;
        this.originCenterX = circleX;
        this.centerY = circleY;
        this.originCenterY = circleY;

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
            body.vertices[index + 6] > minY && body.vertices[index + 6] < maxY) {

            float dx = body.vertices[index + 4] - centerX;
            float dy = body.vertices[index + 6] - centerY;
            float dist = (float) Math.sqrt(dx * dx + dy * dy);

            // Check distance constraint depending on mode
            if ((dist < radius && insideOnly) || (dist > radius && !insideOnly)) {

                // Adjust movement along radial direction
                body.vertices[index + 4] += (radius - dist) * dx / dist;
                body.vertices[index + 6] += (radius - dist) * dy / dist;

                // Pull the previous position toward the new one
                body.vertices[index + 7] += (body.vertices[index + 4] - body.vertices[index + 7]) * body.friction;
                body.vertices[index + 8] += (body.vertices[index + 5] - body.vertices[index + 8]) * body.friction;
                body.vertices[index + 9] += (body.vertices[index + 6] - body.vertices[index + 9]) * body.friction;

                // Flag body as constrained this frame
                body.collided = true;
            }
        }

        return false;
    }

    /**
     * Moves all boundaries and the circle center to their origins
     * shifted by the given offset.
     *
     * @param dx delta X
     * @param dy delta Y
     */
    public final void translate(int dx, int dy) {
        minX = originMinX + dx;
        maxX = originMaxX + dx;
        centerX = originCenterX + dx;

        minY = originMinY + dy;
        maxY = originMaxY + dy;
        centerY = originCenterY + dy;
    }
}
