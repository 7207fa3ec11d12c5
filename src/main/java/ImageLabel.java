/*
 * Menu item that draws one image at a movable top-left position and reports the image size for
 * layout. A failed load is swallowed. The label then draws nothing of its own and reports a 0×0
 * size, but it still runs the base draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageLabel extends ModelObject {

    public ImageLabel(Graphics graphics, String resourcePath, int x, int y, short slot, Task controller) {
        super(controller, slot);
        this.graphics = graphics;
        try {
            image = ResourceLoader.loadImage(resourcePath);
        } catch (Exception _ex) {
            image = null;
        }
        posX = x;
        posY = y;
        if (image != null) {
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
        } else {
            imageWidth = 0;
            imageHeight = 0;
        }
    }

    public final void draw() {
        if (image != null) {
            // MIDP treats anchor 0 as TOP|LEFT, so posX and posY mark the image's top-left corner.
            graphics.drawImage(image, posX, posY, 0);
        }
        super.draw();
    }

    public final int getHeight() {
        return imageHeight;
    }

    public final int getWidth() {
        return imageWidth;
    }

    public final int getY() {
        return posY;
    }

    public final boolean isEnabled() {
        return true;
    }

    public final void setX(int x) {
        posX = x;
    }

    public final void setY(int y) {
        posY = y;
    }
    private Graphics graphics;
    private Image image;
    private int posX;
    private int posY;
    private int imageWidth;
    private int imageHeight;
}
