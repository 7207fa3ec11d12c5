/*
 * Shows one of two TextTable strings as a menu label and flips between them each time it is
 * selected. activate measures the current string to set width and height. draw picks the text
 * colour by state: one colour while active, another when its task is selectable and a third
 * otherwise.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ToggleButton extends ActorBase
{
    private TextTable strings;
    private int labelKey;
    private int toggleKey;
    private int currentKey;
    private Graphics graphics;
    private int x;
    private int y;
    private int width;
    private int height;
    
    public ToggleButton(final TextTable strings, final int labelKey, final int toggleKey, final Graphics graphics, final Task controller) {
        super(controller);
        this.strings = strings;
        this.labelKey = labelKey;
        this.currentKey = labelKey;
        this.toggleKey = toggleKey;
        this.graphics = graphics;
    }
    
    public final void draw() {
        // The checks run in order, so the active colour wins over the selectable one.
        if (super.active) {
            this.graphics.setColor(16106753);
        }
        else if (super.task.isSelectable()) {
            this.graphics.setColor(16777215);
        }
        else {
            this.graphics.setColor(11184810);
        }
        this.graphics.drawString(this.strings.getString(this.currentKey), this.x, this.y, 0);
        super.draw();
    }
    
    public final void select() {
        super.select();
        // If labelKey and toggleKey are equal, the text never changes.
        if (this.currentKey == this.labelKey) {
            this.currentKey = this.toggleKey;
        }
        else {
            this.currentKey = this.labelKey;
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
        return this.y;
    }
    
    public final void setX(final int x) {
        this.x = x;
    }
    
    public final void setY(final int y) {
        this.y = y;
    }
    
    public final void activate(final ActionQueue actionQueue) {
        final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Size is measured only here, so after a toggle the width still fits the previous string
        // until the next activate.
        this.width = font.stringWidth(this.strings.getString(this.currentKey));
        this.height = font.getHeight();
        super.activate(actionQueue);
    }
}
