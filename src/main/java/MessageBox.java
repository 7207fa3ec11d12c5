/*
 * Shows a TextTable string inside a rounded box, word-wrapped to the box width and scrolled one
 * line at a time. activate must run before draw or scrolling: it wraps the text into lines, works
 * out how many fit, resets the scroll and becomes the input listener.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageBox extends Widget {

	private TextTable source;
	private int textId;

	private Graphics graphics;

	private int x;
	private int y;
	private int width;
	private int height;

	private int borderColor;
	private int fillColor;

	private String[] lines;
	private int visibleLines; // Number of lines visible in the box area
	private int scrollOffset = 0; // Index of first visible line for scrolling

	private int lineHeight;

	public MessageBox(Graphics graphics, TextTable source, int textId, int x, int y, int width, int height, int borderColor, int fillColor) {
		this.graphics = graphics;
		this.source = source;
		this.textId = textId;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.borderColor = borderColor;
		this.fillColor = fillColor;
	}

	public final void activate(ActionQueue inputQueue) {
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		lineHeight = font.getHeight();

		String text = source.getString(textId);

		// Count wrapped lines
		int count = 0;
		int lastSpace = 0;
		int lineStart = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n' || text.charAt(i) == '\r') {
				count++;
				lineStart = i + 1;
				lastSpace = i + 1;
				continue;
			}
			// A line breaks once its text is wider than the box minus 20 pixels; it breaks after
			// the last space, or with no space it splits one character back.
			if (font.substringWidth(text, lineStart, i - lineStart) > this.width - 20) {
				count++;
				if (lineStart < lastSpace) {
					lineStart = lastSpace + 1;
				} else {
					lineStart = i - 1;
					lastSpace = i - 1;
				}
			}
			if (text.charAt(i) == ' ') {
				lastSpace = i;
			}
		}

		// Allocate lines array
		lines = new String[count + 1];

		// Populate lines array
		int lastSpace2 = 0;
		int startIndex = 0;
		int lineIndex = 0;
		// This pass repeats the counting loop's break decisions, so both loops must change
		// together to keep lineIndex within count + 1 entries.
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n' || text.charAt(i) == '\r') {
				lines[lineIndex++] = text.substring(startIndex, i);
				startIndex = i + 1;
				lastSpace2 = i + 1;
				continue;
			}
			if (font.substringWidth(text, startIndex, i - startIndex) > this.width - 20) {
				if (startIndex < lastSpace2) {
					lines[lineIndex++] = text.substring(startIndex, lastSpace2);
					startIndex = lastSpace2 + 1;
				} else {
					lines[lineIndex++] = text.substring(startIndex, i - 1);
					startIndex = i - 1;
					lastSpace2 = i - 1;
				}
			}
			if (text.charAt(i) == ' ') {
				lastSpace2 = i;
			}
		}
		// The text after the last break becomes the final line, which is the extra entry beyond
		// count.
		lines[lineIndex] = text.substring(startIndex, text.length());

		// Calculate visible lines
		visibleLines = (height - 20) / lineHeight;

		scrollOffset = 0;
		inputQueue.listener = this;
		super.activate(inputQueue);
	}

	public final void draw() {
		graphics.setColor(fillColor);
		graphics.fillRoundRect(x, y, width, height, 10, 10);
		graphics.setColor(borderColor);
		graphics.drawRoundRect(x, y, width, height, 10, 10);

		int displayLine = 0;
		// Draw visible lines only
		for (int i = scrollOffset; i < visibleLines + scrollOffset && i < lines.length; i++) {
			// Lines start 10 pixels inside the box and step down by the font height; the loop also
			// stops at the end of lines.
			graphics.drawString(lines[i], x + 10, y + displayLine++ * lineHeight + 10, 0);
		}

		super.draw();
	}

	public final int getHeight() {
		return height;
	}

	public final int getWidth() {
		return width;
	}

	public final int getY() {
		return y;
	}

	public final boolean isEnabled() {
		return true;
	}

	public final void setX(int x) {
		this.x = x;
	}

	public final void setY(int y) {
		this.y = y;
	}

	public final void scrollDown() {
		// Stops once the last line is visible; with fewer lines than fit, the offset stays at 0.
		if (scrollOffset < lines.length - visibleLines) {
			scrollOffset++;
		}
	}

	public final void scrollUp() {
		if (scrollOffset > 0) {
			scrollOffset--;
		}
	}
}
