/*
 * Draws one image at a settable position as a leaf of the widget tree, with its size taken from
 * the loaded image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageWidget extends Widget
{
    private Graphics graphics;
    private Image image;
    private int x;
    private int y;
    private int width;
    private int height;
    
    
    public ImageWidget(Graphics graphics, String fileName, int x, int y)
    {
        this.graphics = graphics;
        
        // A failed load is only printed: image stays null, width and height stay 0, and draw skips
        // the image.
        try
        {
            this.image = ResourceLoader.loadImage(fileName);
        }
        
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        this.x = x;
        this.y = y;
        
        if(this.image != null)
        {
            this.width = this.image.getWidth();
            this.height = this.image.getHeight();
        }
    }
    
    
    public final void draw()
    {
        if(this.image != null)
        {
            // MIDP treats anchor 0 as top-left; the image is drawn before super.draw so any
            // children appear over it.
            this.graphics.drawImage(this.image, this.x, this.y, 0);
        }
        
        super.draw();
    }
    
    
    public final int getHeight()
    {
        return this.height;
    }
    
    
    public final int getWidth()
    {
        return this.width;
    }
    
    
    public final int getY()
    {
        return this.y;
    }
    
    
    public final boolean isEnabled()
    {
        // Always enabled, so a parent's draw, activate and deactivate never skip it.
        return true;
    }
    
    
    public final void setX(int x)
    {
        this.x = x;
    }
    
    
    public final void setY(int y)
    {
        this.y = y;
    }
}
