/**
 * Base for nodes that simulate a soft body and carry collision spheres; subclasses supply
 * collision and update.
 */
public abstract class SceneNode2 {

    /**
     * The collision spheres placed on this node's body.
     */
    public ParticleSet spheres;

    /**
     * Linked node, null by default.
     */
    public SceneNode2 parent = null;

    /**
     * The SoftBody simulated by this node.
     */
    public SoftBody particles;

    /**
     * Pushes this node's spheres and the given ones apart where they overlap.
     *
     * @param other the other node's spheres
     */
    public abstract void collide(ParticleSet other);

    /**
     * Updates node state.
     */
    public abstract void update();

}
