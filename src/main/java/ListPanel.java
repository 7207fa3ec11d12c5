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
                this.progress >>= 1;
                Widget nextSibling = super.firstChild;
                while (nextSibling != null) {
                    if (nextSibling.isEnabled()) {
                        nextSibling.setX(this.childStarts[index++] + this.progress * index);
                        nextSibling.draw();
                    }
                    nextSibling = nextSibling.nextSibling;
                }
                if (this.progress == 0) {
                    this.state = 1;
                    this.callback.lock();
                    break;
                }
                break;
            }
            case 1: {
                Widget nextSibling2 = super.firstChild;
                while (nextSibling2 != null) {
                    if (nextSibling2.isEnabled()) {
                        nextSibling2.draw();
                    }
                    nextSibling2 = nextSibling2.nextSibling;
                }
                break;
            }
            case 2: {
                // Slide children out downwards
                int step = 1;
                Widget nextSibling3 = super.firstChild;
                while (nextSibling3 != null) {
                    if (nextSibling3.isEnabled()) {
                        nextSibling3.setY(nextSibling3.getY() + this.progress * step++);
                        nextSibling3.draw();
                    }
                    nextSibling3 = nextSibling3.nextSibling;
                }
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
        for (Widget nextSibling = super.firstChild; nextSibling != null; nextSibling = nextSibling.nextSibling) {
            if (nextSibling.isEnabled()) {
                nextSibling.activate(callback);
            }
        }
        int totalHeight = 0;
        int count = 0;
        Widget firstChild = super.firstChild;
        while (firstChild != null) {
            if (firstChild.isEnabled()) {
                totalHeight += firstChild.getHeight();
                ++count;
            }
            firstChild = firstChild.nextSibling;
        }
        this.childStarts = new int[count];
        int gap = (this.height - totalHeight) / count;
        int top = 0;
        int index = 0;
        Widget firstChild2 = super.firstChild;
        while (firstChild2 != null) {
            if (firstChild2.isEnabled()) {
                firstChild2.setY(top + this.offsetY);
                this.childStarts[index++] = this.offsetX + (this.width - firstChild2.getWidth()) / 2;
                top += firstChild2.getHeight() + gap;
            }
            firstChild2 = firstChild2.nextSibling;
        }
        this.progress = 320;
        this.state = 0;
    }
    
    public final void deactivate(final ActionQueue actionQueue) {
        for (Widget nextSibling = super.firstChild; nextSibling != null; nextSibling = nextSibling.nextSibling) {
            if (nextSibling.isEnabled()) {
                nextSibling.deactivate(actionQueue);
            }
        }
        if (this.state == 0) {
            this.callback.lock();
        }
        this.childStarts = null;
        this.progress = 1;
        this.state = 2;
    }
}
