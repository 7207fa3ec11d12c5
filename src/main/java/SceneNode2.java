public abstract class SceneNode2 {

    /**
     * The ParticleSet this node belongs to.
     */
    public ParticleSet scene;

    /**
     * Linked node, null by default.
     */
    public SceneNode2 parent = null;

    /**
     * The SoftBody simulated by this node.
     */
    public SoftBody particles;

    /**
     * Attaches the node to a ParticleSet.
     *
     * @param scene the containing scene
     */
    public abstract void enter(ParticleSet scene);

    /**
     * Updates node state.
     */
    public abstract void update();

}
