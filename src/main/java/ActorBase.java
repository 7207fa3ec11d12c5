/**
 * Abstract widget around an optional Task: select runs it, and isEnabled and isSelectable both use
 * the task's isSelectable, giving false when there is no task. The active flag is set by
 * activate(), and cleared by deactivate() and by activate(ActionQueue).
 */
public abstract class ActorBase extends Widget {

    public Task task;

    public boolean active = false;

    public ActorBase(Task task) {
        this.task = task;
    }

    public abstract int getWidth();
    public abstract int getHeight();
    public abstract int getY();
    public abstract void setX(int x);
    public abstract void setY(int y);

    public void select() {
        if (task != null) {
            task.run();
        }
    }

    public void activate(ActionQueue actionQueue) {
        super.activate(actionQueue);
        active = false;
    }

    public boolean isEnabled() {
        return task != null ? task.isSelectable() : false;
    }

    public boolean isSelectable() {
        return task != null ? task.isSelectable() : false;
    }

    public final void activate() {
        active = true;

    }

    public final void deactivate() {
        active = false;
    }
}
