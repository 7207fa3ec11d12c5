public abstract class ModelObject extends Widget {
    public Task model;
    public short flags;

    public ModelObject(final Task r3d, final short flags) {
        this.model = r3d;
        this.flags = flags;
    }

    public final void refreshModel() {
        if (this.model != null) {
            this.model.run();
        }
    }
}
