/**
 * Holds a set of points as a flat float array with ten floats per point, plus distance links and
 * per-point flags. reset copies each point's floats 1–3 into slots 4–6 and 7–9, clears grounded,
 * and has each link save its lengths. settle relaxes every link once and returns early when there
 * are no links.
 */
public final class SoftBody {

    public SoftBody(float data[], float bodyFriction, DistanceConstraint2 links[]) {
        parent = null;
        confined = false;
        constraints = links;
        vertices = data;
        friction = bodyFriction;
        // Floats beyond a multiple of ten are ignored, so 25 floats give a count of 2.
        count = data.length / 10;
        grounded = new boolean[count];
        ready = true;
    }

    public final void reset() {
        for (int i = 0; i < count; i++) {
            vertices[10 * i + 4] = vertices[10 * i + 7] = vertices[10 * i + 1];
            vertices[10 * i + 5] = vertices[10 * i + 8] = vertices[10 * i + 2];
            vertices[10 * i + 6] = vertices[10 * i + 9] = vertices[10 * i + 3];
            grounded[i] = false;
        }

        for (int j = 0; j < constraints.length; j++) {
            constraints[j].saveLengths();
        }
    }

    public final void settle() {
        if (constraints == null) {
            return;
        }
        for (int i = 0; i < constraints.length; i++) {
            constraints[i].relax();
        }
    }

    public SoftBody parent;
    private DistanceConstraint2 constraints[];
    public float vertices[];
    public float friction;
    public int count;
    public boolean grounded[];
    public boolean collided;
    public boolean ready;
    public boolean confined;
}
