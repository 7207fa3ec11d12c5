/*
 * Wraps one TextTable string into lines that fit the banner's width and draws them inside a
 * filled, outlined rounded box. activate must run before draw. It measures the text with a small
 * bold monospace font, builds the lines array and recomputes height from the line count, which
 * replaces the height given to the constructor. The position getters and setters let a parent
 * widget place the banner.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Banner extends Widget
{
    private TextTable strings;
    private int stringIndex;
    private Graphics graphics;
    private int x;
    private int y;
    private int width;
    private int height;
    private int borderColor;
    private int fillColor;
    private String[] lines;
    private int lineHeight;
    
    public Banner(final Graphics graphics, final TextTable strings, final int stringIndex, final int x, final int y, final int width, final int height, final int borderColor, final int fillColor) {
        this.graphics = graphics;
        this.strings = strings;
        this.stringIndex = stringIndex;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.borderColor = borderColor;
        this.fillColor = fillColor;
    }
    
    public final void activate(final ActionQueue actionQueue) {
        final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.lineHeight = font.getHeight();
        // Three leading spaces indent the first line. Text is measured against width - 20, which
        // leaves room for the 10-pixel inset that draw uses on the left and the same margin on the
        // right.
        final String string = "   " + this.strings.getString(this.stringIndex);
        // First pass counts the wrapped lines, second pass fills them
        int i = 0;
        int startIndex = 0;
        int lastSpace = 0;
        int lineCount = 0;
        // This counting pass must make exactly the same break decisions as the filling loop below,
        // because lines is sized from lineCount; a mismatch would overflow the array or leave null
        // entries.
        while (i < string.length()) {
            if (string.charAt(i) == '\n' || string.charAt(i) == '\r') {
                ++lineCount;
                startIndex = i + 1;
                lastSpace = i + 1;
            }
            else {
                // When the run from startIndex to i is too wide, the break falls after the last
                // space if one lies inside the run. Otherwise the word is cut at i - 1, which also
                // becomes the next start, so that character is carried over to the next line.
                if (font.substringWidth(string, startIndex, i - startIndex) > this.width - 20) {
                    ++lineCount;
                    if (startIndex < lastSpace) {
                        startIndex = lastSpace + 1;
                    }
                    else {
                        startIndex = (lastSpace = i - 1);
                    }
                }
                if (string.charAt(i) == ' ') {
                    lastSpace = i;
                }
            }
            ++i;
        }
        // One slot more than the counted breaks, for the text after the last break.
        this.lines = new String[lineCount + 1];
        int lineIndex = 0;
        int j = 0;
        int lastSpace2 = 0;
        for (int k = 0; k < string.length(); ++k) {
            if (string.charAt(k) == '\n' || string.charAt(k) == '\r') {
                this.lines[lineIndex++] = string.substring(j, k);
                j = k + 1;
                lastSpace2 = k + 1;
            }
            else {
                if (font.substringWidth(string, j, k - j) > this.width - 20) {
                    if (j < lastSpace2) {
                        // The line ends before the space, and the space itself belongs to neither
                        // line.
                        this.lines[lineIndex++] = string.substring(j, lastSpace2);
                        j = lastSpace2 + 1;
                    }
                    else {
                        this.lines[lineIndex++] = string.substring(j, k - 1);
                        j = (lastSpace2 = k - 1);
                    }
                }
                if (string.charAt(k) != ' ') {
                    continue;
                }
                lastSpace2 = k;
            }
        }
        // The tail after the final break becomes the last line; an empty tail still takes a slot.
        this.lines[lineIndex] = string.substring(j, string.length());
        // Example: three lines of a 12-pixel font give 3 * 12 + 20 = 56, which is 10 pixels of
        // padding above and below.
        this.height = this.lines.length * this.lineHeight + 20;
        super.activate(actionQueue);
    }
    
    public final void draw() {
        this.graphics.setColor(this.fillColor);
        this.graphics.fillRoundRect(this.x, this.y, this.width, this.height, 10, 10);
        this.graphics.setColor(this.borderColor);
        this.graphics.drawRoundRect(this.x, this.y, this.width, this.height, 10, 10);
        for (int i = 0; i < this.lines.length; ++i) {
            // MIDP treats anchor 0 as top-left; each line sits lineHeight below the previous one,
            // starting 10 pixels inside the box.
            this.graphics.drawString(this.lines[i], this.x + 10, this.y + i * this.lineHeight + 10, 0);
        }
        super.draw();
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
}
