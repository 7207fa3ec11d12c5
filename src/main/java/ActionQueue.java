/**
 * Holds a chain of widgets and a current entry, and drives scrolling,
 * confirming and slot selection with a cooldown between key presses.
 */
public final class ActionQueue {
    private Widget head;
    private ActorBase current;
    /**
     * Counts lock() calls not yet matched by unlock(). tick() carries out a confirmed entry or
     * chosen slot only while this is zero, so a queued action waits until every lock is released.
     */
    private int holdCount;
    /** Set when the current entry has been confirmed. */
    private boolean queued;
    /** Set when a slot has been chosen. */
    private boolean pending;
    /** The chosen slot index. */
    private short pendingSlot;
    /** Cooldown between repeated key presses. */
    private int timer;
    public boolean released;
    public MessageBox listener;
    /** Entries by slot index, filled by add(). */
    private ModelObject[] slots;

    public ActionQueue() {
        listener = null;
        this.holdCount = 0;
        this.current = null;
        this.head = null;
        this.queued = this.pending = released = false;
        this.pendingSlot = 0;
        // Key handlers act only while timer is below zero, and tick() lowers it by one. Starting
        // from 5, six ticks (5 down to -1) pass before a key press takes effect.
        timer = 5;
        slots = new ModelObject[3];
        slots[1] = slots[2] = slots[0] = null;
    }

    /**
     * The first widget added becomes head and each later one is attached to head as its child. A
     * ModelObject is also stored under its slot field, which must be 0 to 2, and a later one with
     * the same slot replaces the earlier one.
     */
    public final void add(Widget child) {
        if (head == null)
            head = child;
        else
            head.addChild(child);

        if (child instanceof ModelObject)
            slots[((ModelObject)child).slot] = (ModelObject)child;
    }

    public final void lock() {
        holdCount++;
    }

    public final void unlock() {
        holdCount--;
    }

    public final void reset() {
        this.holdCount = 0;
        queued = pending = released = false;
        timer = 5;
        if (head != null) {
            head.activate(this);
            current = head.focusNext(); /* New current entry. */
        }
    }

    public final void stepForward() {
        if (timer >= 0)
            return;
        if (head != null && current != null) {
            ActorBase next = current.focusNext();
            // With no next entry, current stays and is activated instead; the listener still
            // scrolls and the cooldown restarts either way.
            if (next != null)
                current = next;
            else
                current.activate();
        }

        if (listener != null)
            listener.scrollDown();

        timer = 5;
    }

    public final void stepBack() {
        if (timer >= 0)
            return;
        if (head != null && current != null) {
            ActorBase next = current.focusPrev();
            if (next != null)
                current = next;
            else
                current.activate();
        }

        if (listener != null)
            listener.scrollUp();

        timer = 5;
    }

    public final void queue() {
        // Only one confirmation can be outstanding: further queue() or queueSlot() calls are
        // ignored until tick() clears the flags.
        if (timer >= 0 || head == null || current == null || queued || pending)
            return;
        head.deactivate(this);
        queued = true;
        timer = 5;
    }

    public final void queueSlot(short slot) {
        if (timer >= 0 || head == null || slots[slot] == null || queued ||
            pending)
            return;
        head.deactivate(this);
        pending = true;
        pendingSlot = slot;
        timer = 5;
    }

    public final void tick() {
        timer--;

        // A confirmed entry is checked before a chosen slot; either way the flags clear, released
        // is set and head is not drawn this tick. Otherwise head.draw() needs a head, so add()
        // must have run first.
        if (queued && holdCount == 0) {
            queued = pending = false;
            released = true;
            current.select();
            return;
        } else if (pending &&
            holdCount == 0) {
            queued = pending = false;
            released = true;
            slots[pendingSlot].runTask();
            return;
        }
        head.draw();
    }
}
