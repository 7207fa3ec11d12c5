/*
 * Lays out its enabled child widgets in a vertical column, slides them in and out, and tells the
 * ActionQueue when each animation ends. activate places the children and starts the slide-in. draw
 * runs once per frame in the current state: 0 slides in, 1 holds still, 2 slides out. deactivate
 * starts the slide-out. The queue kept from activate gets lock when the slide-in ends and unlock
 * when the slide-out ends.
 */
import javax.microedition.lcdui.Graphics;

public final class ListPanel extends Widget
{
    private int width;
    private int height;
    private int offsetX;
    private int offsetY;
    private short state;
    private int[] childStarts;
    private int progress;
    private ActionQueue callback;
    
    public ListPanel(final int width, final int height, final int offsetX, final int offsetY, final Graphics graphics) {
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.callback = null;
    }
    
    public final void draw() {
        switch (this.state) {
            case 0: {
                // Slide children in from the right
                int index = 0;
                // progress halves each frame from 320 (160, 80, 40 and so on down to 1, then 0),
                // so the slide-in lasts nine frames.
                this.progress >>= 1;
                Widget child = super.firstChild;
                while (child != null) {
                    if (child.isEnabled()) {
                        // index is incremented before the multiply, so child n (counting from 0)
                        // is offset by progress * (n + 1). With progress 160, the first two
                        // children sit 160 and 320 pixels right of their slots.
                        child.setX(this.childStarts[index++] + this.progress * index);
                        child.draw();
                    }
                    child = child.nextSibling;
                }
                if (this.progress == 0) {
                    this.state = 1;
                    this.callback.lock();
                    break;
                }
                break;
            }
            case 1: {
                Widget child = super.firstChild;
                while (child != null) {
                    if (child.isEnabled()) {
                        child.draw();
                    }
                    child = child.nextSibling;
                }
                break;
            }
            case 2: {
                // Slide children out downwards
                int step = 1;
                Widget child = super.firstChild;
                while (child != null) {
                    if (child.isEnabled()) {
                        // Each frame moves child n down by progress * (n + 1) from its current y,
                        // so lower children fall faster.
                        child.setY(child.getY() + this.progress * step++);
                        child.draw();
                    }
                    child = child.nextSibling;
                }
                // progress doubles from 1 until it exceeds the panel height; with a height of 200
                // that happens after eight frames.
                this.progress <<= 1;
                if (this.progress > this.height) {
                    this.state = 1;
                    this.callback.unlock();
                    break;
                }
                break;
            }
        }
    }
    
    public final boolean isEnabled() {
        return true;
    }
    
    public final int getHeight() {
        return this.height;
    }
    
    public final int getWidth() {
        return this.width;
    }
    
    public final int getY() {
        return this.offsetY;
    }
    
    public final void setX(final int offsetX) {
        this.offsetX = offsetX;
    }
    
    public final void setY(final int offsetY) {
        this.offsetY = offsetY;
    }
    
    public final void activate(final ActionQueue callback) {
        this.callback = callback;
        for (Widget child = super.firstChild; child != null; child = child.nextSibling) {
            if (child.isEnabled()) {
                child.activate(callback);
            }
        }
        int totalHeight = 0;
        int count = 0;
        Widget child = super.firstChild;
        while (child != null) {
            if (child.isEnabled()) {
                totalHeight += child.getHeight();
                ++count;
            }
            child = child.nextSibling;
        }
        this.childStarts = new int[count];
        // The leftover height is split into equal gaps after each child. Example: height 200 with
        // children 30 and 50 tall gives a gap of 60, placing them at offsetY and offsetY + 90.
        int gap = (this.height - totalHeight) / count;
        int top = 0;
        int index = 0;
        Widget placed = super.firstChild;
        while (placed != null) {
            if (placed.isEnabled()) {
                placed.setY(top + this.offsetY);
                // Children are centred horizontally; this is the resting x where the slide-in
                // ends.
                this.childStarts[index++] = this.offsetX + (this.width - placed.getWidth()) / 2;
                top += placed.getHeight() + gap;
            }
            placed = placed.nextSibling;
        }
        this.progress = 320;
        this.state = 0;
    }
    
    public final void deactivate(final ActionQueue actionQueue) {
        for (Widget child = super.firstChild; child != null; child = child.nextSibling) {
            if (child.isEnabled()) {
                child.deactivate(actionQueue);
            }
        }
        // If the slide-in was still running, its lock never happened, so it is made here before
        // the slide-out's unlock.
        if (this.state == 0) {
            this.callback.lock();
        }
        this.childStarts = null;
        this.progress = 1;
        this.state = 2;
    }
}
