/*
 * Menu label that shows a text from the text table, followed by a best time when one is stored.
 * activate builds the text from GameStorage.bestTimes and measures it with the small plain
 * proportional font. text is set only there, so activate must run before draw. draw colours the
 * text by state and adds the shared static lock image for items whose task is not selectable.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TimeLabel extends ActorBase {

    public TimeLabel(TextTable textTable, int labelIndex, short timerIndex, Graphics graphics, Task controller) {
        super(controller);
        this.textTable = textTable;
        this.labelIndex = labelIndex;
        this.timerIndex = timerIndex;
        this.graphics = graphics;
    }

    public static final void setLockImage(Image image) {
        lockImage = image;
    }

    public final void draw() {
        // Active items are drawn in 0xf5c501 and selectable ones in white. Other items are drawn
        // in grey, with the lock image placed 10 pixels left of the text and 2 pixels down.
        if (super.active) {
            graphics.setColor(0xf5c501);
        } else if (task.isSelectable()) {
            graphics.setColor(0xffffff);
        } else {
            if (lockImage != null) {
                graphics.drawImage(lockImage, posX - 10, posY + 2, 0);
            }
            graphics.setColor(0xaaaaaa);
        }
        graphics.drawString(text, posX, posY, 0);
        super.draw();
    }

    public final boolean isEnabled() {
        return true;
    }

    public final int getHeight() {
        return height;
    }

    public final int getWidth() {
        return width;
    }

    public final int getY() {
        return posY;
    }

    public final void setX(int x) {
        posX = x;
    }

    public final void setY(int y) {
        posY = y;
    }

    public final void activate(ActionQueue queue) {
        String s;
        if (GameStorage.bestTimes[timerIndex] > 0L) {
            // The time in milliseconds is split by subtraction, not modulo. 83456 gives 1 minute,
            // 83 − 60 = 23 seconds and 8345 − 6000 − 2300 = 45 hundredths, shown as "label |
            // 1:23:45".
            int mins = (int) GameStorage.bestTimes[timerIndex] / 60000;
            int secs = (int) GameStorage.bestTimes[timerIndex] / 1000 - mins * 60;
            int csecs = (int) GameStorage.bestTimes[timerIndex] / 10 - mins * 6000 - 100 * secs;
            s = new StringBuffer().append("").append(textTable.getString(labelIndex)).append(" | ").append(mins).toString();
            // Seconds and hundredths are padded to two digits, so 65040 shows as 1:05:04, while
            // minutes are never padded.
            if (secs < 10) {
                s = new StringBuffer().append(s).append(":0").append(secs).toString();
            } else {
                s = new StringBuffer().append(s).append(":").append(secs).toString();
            }
            if (csecs < 10) {
                s = new StringBuffer().append(s).append(":0").append(csecs).toString();
            } else {
                s = new StringBuffer().append(s).append(":").append(csecs).toString();
            }
        } else {
            // A stored time of zero or less shows the label alone.
            s = textTable.getString(labelIndex);
        }
        text = s;
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        width = font.stringWidth(text);
        height = font.getHeight();
        super.activate(queue);
    }
    private TextTable textTable;
    private int labelIndex;
    private String text;
    private short timerIndex;
    private Graphics graphics;
    private static Image lockImage;
    private int posX;
    private int posY;
    private int width;
    private int height;
}
