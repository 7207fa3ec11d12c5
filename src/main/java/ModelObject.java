/**
 * Widget holding an optional Task and a slot number; runTask runs the task only when one is set.
 */
public abstract class ModelObject extends Widget {
    public Task task;
    public short slot;

    public ModelObject(final Task task, final short slot) {
        this.task = task;
        this.slot = slot;
    }

    public final void runTask() {
        if (this.task != null) {
            this.task.run();
        }
    }
}
