/*
 * Deformable box simulated as eight corner particles in a SoftBody, held in shape by a single
 * distance constraint that links every pair of corners. The box's frame is read back from four
 * corners. Corner 0 is the origin, and the corners at offsets 10, 40 and 30 give the width, height
 * and depth axes. Those axes feed the rendering transform, a float pose and the placement of eight
 * collision spheres. update must run before collide in a step, because collide reads the sphere
 * positions that update writes; collide then pushes corner particles of both boxes apart.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class SoftBox extends SceneNode2 {

    /**
     * Holds the one constraint built in the constructor; the same array object is passed to
     * SoftBody.
     */
    private DistanceConstraint2[] links;
    /**
     * Box sizes kept for getHalfExtents.
     */
    private float width, height, depth;

    // reciprocal sizes scaled to the 4096 fixed-point unit
    private float invWidth, invHeight, invDepth;

    public SoftBox(final float width, final float height, final float depth, final float centerX, final float centerY, final float centerZ, final float friction) {
        this.width = width;
        this.height = height;
        this.depth = depth;

        // With width 200 this gives 4096 / 200 = 20.48, so an undeformed 200-unit edge scales to
        // exactly 4096, the fixed-point 1.0.
        this.invWidth = (1 / width) * 4096;
        this.invHeight = (1 / height) * 4096;
        this.invDepth = (1 / depth) * 4096;

        // Each of the eight particles takes 10 floats at offsets 0, 10 and so on up to 70. Slot 0
        // holds a per-particle value: 0.3 on the bottom four corners and 1.0 on the top four.
        // Slots 1 to 3 hold the corner's placed coordinates. Slots 4 to 6 and 7 to 9 are written
        // by applyTransform; slots 4 to 6 are read by fillTransform, fillPose and update.
        float[] vertices = new float[80];
        vertices[0] = 0.3f;
        vertices[10] = 0.3f;
        vertices[20] = 0.3f;
        vertices[30] = 0.3f;
        vertices[40] = 1.0f;
        vertices[50] = 1.0f;
        vertices[60] = 1.0f;
        vertices[70] = 1.0f;

        // The bottom face at -height/2 is corners 0, 10, 20, 30 going around in x and z. The top
        // face repeats them at +height/2 as 40 to 70, so corner 40 sits directly above corner 0.
        vertices[1] = -width * 0.5f + centerX;
        vertices[2] = -height * 0.5f + centerY;
        vertices[3] = -depth * 0.5f + centerZ;

        vertices[11] = width * 0.5f + centerX;
        vertices[12] = -height * 0.5f + centerY;
        vertices[13] = -depth * 0.5f + centerZ;

        vertices[21] = width * 0.5f + centerX;
        vertices[22] = -height * 0.5f + centerY;
        vertices[23] = depth * 0.5f + centerZ;

        vertices[31] = -width * 0.5f + centerX;
        vertices[32] = -height * 0.5f + centerY;
        vertices[33] = depth * 0.5f + centerZ;

        vertices[41] = -width * 0.5f + centerX;
        vertices[42] = height * 0.5f + centerY;
        vertices[43] = -depth * 0.5f + centerZ;

        vertices[51] = width * 0.5f + centerX;
        vertices[52] = height * 0.5f + centerY;
        vertices[53] = -depth * 0.5f + centerZ;

        vertices[61] = width * 0.5f + centerX;
        vertices[62] = height * 0.5f + centerY;
        vertices[63] = depth * 0.5f + centerZ;

        vertices[71] = -width * 0.5f + centerX;
        vertices[72] = height * 0.5f + centerY;
        vertices[73] = depth * 0.5f + centerZ;


        // The array goes to SoftBody while still empty and is filled after the constraint is
        // built, because the constraint takes the finished body.
        this.links = new DistanceConstraint2[1];
        this.particles = new SoftBody(vertices, friction, this.links);

        // The 56 entries form 28 pairs of particle offsets: 12 edges, 12 face diagonals and 4 body
        // diagonals. 28 is every possible pair of the eight corners, each linked once.
        int[] constraintIndices = new int[56];

        constraintIndices[0] = 0;
        constraintIndices[1] = 10;
        constraintIndices[2] = 10;
        constraintIndices[3] = 20;
        constraintIndices[4] = 20;
        constraintIndices[5] = 30;
        constraintIndices[6] = 30;
        constraintIndices[7] = 0;
        constraintIndices[8] = 40;
        constraintIndices[9] = 50;
        constraintIndices[10] = 50;
        constraintIndices[11] = 60;
        constraintIndices[12] = 60;
        constraintIndices[13] = 70;
        constraintIndices[14] = 70;
        constraintIndices[15] = 40;
        // Vertical edges join each bottom corner to the top corner above it.
        constraintIndices[16] = 0;
        constraintIndices[17] = 40;
        constraintIndices[18] = 10;
        constraintIndices[19] = 50;
        constraintIndices[20] = 20;
        constraintIndices[21] = 60;
        constraintIndices[22] = 30;
        constraintIndices[23] = 70;
        // Face diagonals come in this order: bottom and top faces, then the z = -depth/2 and z =
        // +depth/2 faces, then the x = -width/2 and x = +width/2 faces.
        constraintIndices[24] = 0;
        constraintIndices[25] = 20;
        constraintIndices[26] = 10;
        constraintIndices[27] = 30;
        constraintIndices[28] = 40;
        constraintIndices[29] = 60;
        constraintIndices[30] = 50;
        constraintIndices[31] = 70;
        constraintIndices[32] = 0;
        constraintIndices[33] = 50;
        constraintIndices[34] = 10;
        constraintIndices[35] = 40;
        constraintIndices[36] = 20;
        constraintIndices[37] = 70;
        constraintIndices[38] = 30;
        constraintIndices[39] = 60;
        constraintIndices[40] = 0;
        constraintIndices[41] = 70;
        constraintIndices[42] = 30;
        constraintIndices[43] = 40;
        constraintIndices[44] = 20;
        constraintIndices[45] = 50;
        constraintIndices[46] = 10;
        constraintIndices[47] = 60;
        // Body diagonals join opposite corners through the centre, e.g. 0 at (-,-,-) with 60 at
        // (+,+,+).
        constraintIndices[48] = 0;
        constraintIndices[49] = 60;
        constraintIndices[50] = 10;
        constraintIndices[51] = 70;
        constraintIndices[52] = 20;
        constraintIndices[53] = 40;
        constraintIndices[54] = 30;
        constraintIndices[55] = 50;


        this.links[0] = new DistanceConstraint2(particles, constraintIndices);

        /*
         * Collision spheres, placed in the box's local coordinates
         */
        float[] radii = new float[8];
        // This is the mean half-extent: a 120 x 60 x 180 box gives 360 / 6 = 60 for every sphere.
        float avg = (width + height + depth) / 6.0f;
        radii[7] = radii[6] = radii[5] = radii[4] = radii[3] = radii[2] = radii[1] = radii[0] = avg;

        // Offsets are measured from corner 0 along the box axes, at a quarter and three quarters
        // of each size. Each sphere therefore sits in the octant nearest one corner, and sphere k
        // follows the corner order 0, 10, 20 up to 70.
        float[] relativeCoords = new float[24];
        relativeCoords[0] = width * 0.25f;
        relativeCoords[1] = height * 0.25f;
        relativeCoords[2] = depth * 0.25f;

        relativeCoords[3] = width * 0.75f;
        relativeCoords[4] = height * 0.25f;
        relativeCoords[5] = depth * 0.25f;

        relativeCoords[6] = width * 0.75f;
        relativeCoords[7] = height * 0.25f;
        relativeCoords[8] = depth * 0.75f;

        relativeCoords[9] = width * 0.25f;
        relativeCoords[10] = height * 0.25f;
        relativeCoords[11] = depth * 0.75f;

        relativeCoords[12] = width * 0.25f;
        relativeCoords[13] = height * 0.75f;
        relativeCoords[14] = depth * 0.25f;

        relativeCoords[15] = width * 0.75f;
        relativeCoords[16] = height * 0.75f;
        relativeCoords[17] = depth * 0.25f;

        relativeCoords[18] = width * 0.75f;
        relativeCoords[19] = height * 0.75f;
        relativeCoords[20] = depth * 0.75f;

        relativeCoords[21] = width * 0.25f;
        relativeCoords[22] = height * 0.75f;
        relativeCoords[23] = depth * 0.75f;

        // Each entry is the offset of a corner's slot 4, the first of the three coordinates that
        // collide pushes, so sphere k moves corner k.
        int[] nodeIndices = new int[8];
        nodeIndices[0] = 4;
        nodeIndices[1] = 14;
        nodeIndices[2] = 24;
        nodeIndices[3] = 34;
        nodeIndices[4] = 44;
        nodeIndices[5] = 54;
        nodeIndices[6] = 64;
        nodeIndices[7] = 74;

        this.spheres = new ParticleSet(particles, radii, relativeCoords, nodeIndices);
    }

    /**
     * Registers the corner particles with the world and the box itself as a contact. The box keeps
     * no record of having been added.
     */
    public final void addTo(final ParticleWorld world) {
        world.addParticle(particles);
        world.addContact(this);
    }

    /**
     * Translation is corner 0 truncated to int. Each column is the edge vector to corner 10, 40 or
     * 30 scaled by the reciprocal size, so an undeformed edge gives 4096 on its own axis. The
     * columns are used as they are, so a stretched or sheared box gives a matching non-orthonormal
     * matrix.
     */
    public final AffineTrans fillTransform(final AffineTrans transform) {
        transform.setIdentity();

        transform.m03 = (int) particles.vertices[4];
        transform.m13 = (int) particles.vertices[5];
        transform.m23 = (int) particles.vertices[6];

        transform.m00 = (int) ((particles.vertices[14] - particles.vertices[4]) * this.invWidth);
        transform.m10 = (int) ((particles.vertices[15] - particles.vertices[5]) * this.invWidth);
        transform.m20 = (int) ((particles.vertices[16] - particles.vertices[6]) * this.invWidth);

        transform.m01 = (int) ((particles.vertices[44] - particles.vertices[4]) * this.invHeight);
        transform.m11 = (int) ((particles.vertices[45] - particles.vertices[5]) * this.invHeight);
        transform.m21 = (int) ((particles.vertices[46] - particles.vertices[6]) * this.invHeight);

        transform.m02 = (int) ((particles.vertices[34] - particles.vertices[4]) * this.invDepth);
        transform.m12 = (int) ((particles.vertices[35] - particles.vertices[5]) * this.invDepth);
        transform.m22 = (int) ((particles.vertices[36] - particles.vertices[6]) * this.invDepth);
        return transform;
    }

    /**
     * Uses the same axes as fillTransform but as plain floats, with 1.0 for an undeformed edge.
     * pose[0..2], pose[3..5] and pose[6..8] are the x, y and z axis columns, and pose[9..11] is
     * corner 0, so pose needs at least 12 elements.
     */
    public final float[] fillPose(final float[] pose) {

        pose[0] = ((particles.vertices[14] - particles.vertices[4]) * this.invWidth) / 4096.0f;
        pose[1] = ((particles.vertices[15] - particles.vertices[5]) * this.invWidth) / 4096.0f;
        pose[2] = ((particles.vertices[16] - particles.vertices[6]) * this.invWidth) / 4096.0f;

        pose[3] = ((particles.vertices[44] - particles.vertices[4]) * this.invHeight) / 4096.0f;
        pose[4] = ((particles.vertices[45] - particles.vertices[5]) * this.invHeight) / 4096.0f;
        pose[5] = ((particles.vertices[46] - particles.vertices[6]) * this.invHeight) / 4096.0f;

        pose[6] = ((particles.vertices[34] - particles.vertices[4]) * this.invDepth) / 4096.0f;
        pose[7] = ((particles.vertices[35] - particles.vertices[5]) * this.invDepth) / 4096.0f;
        pose[8] = ((particles.vertices[36] - particles.vertices[6]) * this.invDepth) / 4096.0f;


        pose[9] = particles.vertices[4];
        pose[10] = particles.vertices[5];
        pose[11] = particles.vertices[6];

        return pose;
    }

    /**
     * Places the box anew. Each particle's slots 1 to 3 go through the rotation part, scaled from
     * 4096 to 1.0, plus the unscaled translation, and the result goes into both slots 4 to 6 and 7
     * to 9. With the identity (m00 = 4096, so a = 1.0) and m03 = 50, a corner at x = -100 ends at
     * x = -50.
     */
    public final void applyTransform(final AffineTrans transform) {

        final float a = transform.m00 * (1.0f / 4096.0f);
        final float b = transform.m10 * (1.0f / 4096.0f);
        final float c = transform.m20 * (1.0f / 4096.0f);
        final float d = transform.m01 * (1.0f / 4096.0f);
        final float e = transform.m11 * (1.0f / 4096.0f);
        final float f = transform.m21 * (1.0f / 4096.0f);
        final float g = transform.m02 * (1.0f / 4096.0f);
        final float h = transform.m12 * (1.0f / 4096.0f);
        final float i = transform.m22 * (1.0f / 4096.0f);

        for (int j = 0; j < particles.vertices.length; j += 10) {
            particles.vertices[j + 7] = particles.vertices[j + 4] = (particles.vertices[j + 1] * a + particles.vertices[j + 2] * d + particles.vertices[j + 3] * g + transform.m03);
            particles.vertices[j + 8] = particles.vertices[j + 5] = (particles.vertices[j + 1] * b + particles.vertices[j + 2] * e + particles.vertices[j + 3] * h + transform.m13);
            particles.vertices[j + 9] = particles.vertices[j + 6] = (particles.vertices[j + 1] * c + particles.vertices[j + 2] * f + particles.vertices[j + 3] * i + transform.m23);
        }
    }

    /**
     * Sizes are halved and truncated, so a width of 5 gives 2.
     */
    public final Vector3D getHalfExtents() {
        return new Vector3D((int) (width * 0.5f), (int) (height * 0.5f), (int) (depth * 0.5f));
    }

    /**
     * Tests each sphere of the other set against this box's spheres, using positions from each
     * box's last update. On an overlap, both corners move along the line between the centres, both
     * bodies are flagged, and the inner loop stops. Each outer sphere therefore resolves at most
     * one contact per call.
     */
    public final void collide(ParticleSet set) {
        float dx, dy, dz;
        for (int i = 0; i < set.indices.length; ++i) {
            for (int j = 0; j < super.spheres.indices.length; ++j) {
                dx = set.positions[i * 3] - super.spheres.positions[j * 3];
                dy = set.positions[i * 3 + 1] - super.spheres.positions[j * 3 + 1];
                dz = set.positions[i * 3 + 2] - super.spheres.positions[j * 3 + 2];

                float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                // A negative value means overlap: centres 80 apart with radii 50 and 50 give pen =
                // -20.
                float pen = dist - set.radii[i] - super.spheres.radii[j];

                // With pen = -20, the other set's corner moves 10 units away from this sphere and
                // this box's corner moves 10 units the opposite way. The sphere positions
                // themselves stay unchanged until the next update.
                if (pen < 0) {
                    // each side is pushed back by half of the overlap
                    set.body.vertices[set.indices[i]] -= dx / dist * pen * 0.5;
                    set.body.vertices[set.indices[i] + 1] -= dy / dist * pen * 0.5;
                    set.body.vertices[set.indices[i] + 2] -= dz / dist * pen * 0.5;

                    super.spheres.body.vertices[super.spheres.indices[j]] += dx / dist * pen * 0.5;
                    super.spheres.body.vertices[super.spheres.indices[j] + 1] += dy / dist * pen * 0.5;
                    super.spheres.body.vertices[super.spheres.indices[j] + 2] += dz / dist * pen * 0.5;

                    // Both bodies are flagged; nothing in this class clears the flags.
                    super.spheres.body.collided = true;
                    set.body.collided = true;
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds world sphere centres from the current corner particles. Each axis is an edge vector
     * times invWidth / 4096, which is 1 / width, so rest offsets scale with stretching, and the
     * result is offset from corner 0. A 200-wide box stretched to 220 gives nxx = 1.1, so a rest x
     * of 50 lands 55 along the edge.
     */
    public final void update() {
        final float ox = particles.vertices[4];
        final float oy = particles.vertices[5];
        final float oz = particles.vertices[6];

        final float nxx = (particles.vertices[14] - particles.vertices[4]) * (this.invWidth / 4096.0f);
        final float nxy = (particles.vertices[15] - particles.vertices[5]) * (this.invWidth / 4096.0f);
        final float nxz = (particles.vertices[16] - particles.vertices[6]) * (this.invWidth / 4096.0f);

        final float nyx = (particles.vertices[44] - particles.vertices[4]) * (this.invHeight / 4096.0f);
        final float nyy = (particles.vertices[45] - particles.vertices[5]) * (this.invHeight / 4096.0f);
        final float nyz = (particles.vertices[46] - particles.vertices[6]) * (this.invHeight / 4096.0f);

        final float nzx = (particles.vertices[34] - particles.vertices[4]) * (this.invDepth / 4096.0f);
        final float nzy = (particles.vertices[35] - particles.vertices[5]) * (this.invDepth / 4096.0f);
        final float nzz = (particles.vertices[36] - particles.vertices[6]) * (this.invDepth / 4096.0f);

        for (int i = 0; i < super.spheres.indices.length; ++i) {
            super.spheres.positions[i * 3] = (super.spheres.restPositions[i * 3]) * nxx + (super.spheres.restPositions[i * 3 + 1]) * nyx + (super.spheres.restPositions[i * 3 + 2]) * nzx + ox;
            super.spheres.positions[i * 3 + 1] = (super.spheres.restPositions[i * 3]) * nxy + (super.spheres.restPositions[i * 3 + 1]) * nyy + (super.spheres.restPositions[i * 3 + 2]) * nzy + oy;
            super.spheres.positions[i * 3 + 2] = (super.spheres.restPositions[i * 3]) * nxz + (super.spheres.restPositions[i * 3 + 1]) * nyz + (super.spheres.restPositions[i * 3 + 2]) * nzz + oz;
        }

        // The parent, if any, is updated only after this box's spheres have been placed.
        if (this.parent != null) {
            this.parent.update();
        }
    }
}
