import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * A scene-graph node with a transform and a link to another node.
 * Subclasses implement the update and render functions.
 */
public abstract class SceneNode {
    /**
     * Default parent for every node; for EMPTY itself the field is still null while its own
     * constructor runs, so its parent is null.
     */
    public static final SceneNode EMPTY;

    /** Transformation of this node. */
    public AffineTrans transform;

    /** Shared scratch transforms used by setRotation. */
    public static AffineTrans scratchA;
    public static AffineTrans scratchB;
    public SceneNode parent;

    /** Last rotation angles set by setRotation. */
    public int rotX;
    public int rotY;
    public int rotZ;

    public SceneNode() {
        // Update and render hand off to parent, so the chain ends at EMPTY instead of a null
        // reference.
        parent = SceneNode.EMPTY;

        transform = new AffineTrans();
        transform.setIdentity();

        // The scratch transforms are shared by all nodes and created once.
        if (scratchA == null) {
            scratchA = new AffineTrans();
        }
        scratchA.setIdentity();

        if (scratchB == null) {
            scratchB = new AffineTrans();
        }
        scratchB.setIdentity();
    }

    public final SceneNode addChild(SceneNode child) {
        if (child != null) {
            // Only the child keeps a link; this node holds no child list. Returns the child so
            // calls can chain, or this node when the child is null.
            child.parent = this;
            return child;
        }
        return this;
    }

    public abstract void update(long elapsedTime);

    public abstract void render(Camera view, Graphics3D g, Effect3D fx);

    public final void setTranslation(int x, int y, int z) {
        transform.m03 = x;
        transform.m13 = y;
        transform.m23 = z;
    }

    public final void setRotation(int x, int y, int z) {
        // Builds the rotation as Z * X * Y.
        rotX = x;
        rotY = y;
        rotZ = z;

        // Composed in the order Z, X, Y; changing the order changes the resulting orientation for
        // the same angles.
        scratchA.rotationZ(z);
        scratchB.rotationX(x);
        scratchA.mul(scratchB);
        scratchB.rotationY(y);
        scratchA.mul(scratchB);

        /* Copy our rotation. */
        transform.m00 = scratchA.m00;
        transform.m01 = scratchA.m01;
        transform.m02 = scratchA.m02;
        transform.m10 = scratchA.m10;
        transform.m11 = scratchA.m11;
        transform.m12 = scratchA.m12;
        transform.m20 = scratchA.m20;
        transform.m21 = scratchA.m21;
        transform.m22 = scratchA.m22;
    }

    public final void setPlacement(int x, int y, int z, int rotx, int roty,
        int rotz) {
        // setRotation() leaves the translation column alone, so the two calls could run in either
        // order.
        setTranslation(x, y, z);
        setRotation(rotx, roty, rotz);
    }

    /** Copies the given transform into this node. */
    public final void setTransformFrom(AffineTrans transform) {
        this.transform.set(transform);
    }

    /** Writes the translation into the given vector and returns it. */
    public final Vector3D getTranslation(Vector3D vector) {
        vector.set(transform.m03, transform.m13, transform.m23);
        return vector;
    }

    /** Convenience getter for x position. */
    public final int getX() {
        return transform.m03;
    }

    /** Convenience getter for z position. */
    public final int getZ() {
        return transform.m23;
    }

    /** Copies this node's transform into the given one and returns it. */
    public final AffineTrans copyTransformTo(AffineTrans transform) {
        transform.set(this.transform);
        return transform;
    }

    static {
        // Created in the static initializer, after which every new node points at it.
        EMPTY = new NoOpActor();
    }
}
