package GalreDor;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps an image with its Graphics and Nokia DirectGraphics. sourceType is 1 for blank images, 2
 * for images made from bytes, 0 after reset.
 */
public class ImageBuffer {
    private Image image;
    private Graphics graphics;
    private DirectGraphics directGraphics;
    private int sourceType;
    private int layer;

    /**
     * Creates a blank mutable image of n by n2 pixels.
     */
    public void initBlank(int n, int n2) {
        this.image = Image.createImage(n, n2);
        this.graphics = this.image.getGraphics();
        this.directGraphics = DirectUtils.getDirectGraphics(this.graphics);
        this.sourceType = 1;
    }

    /**
     * Builds the image from encoded bytes, using n2 bytes starting at offset n.
     */
    public void initFromBytes(byte[] arrby, int n, int n2) {
        this.image = DirectUtils.createImage(arrby, n, n2);
        this.graphics = this.image.getGraphics();
        this.directGraphics = DirectUtils.getDirectGraphics(this.graphics);
        this.sourceType = 2;
    }

    public Graphics getGraphics() {
        return this.graphics;
    }

    public DirectGraphics getDirectGraphics() {
        return this.directGraphics;
    }

    public Image getImage() {
        return this.image;
    }

    public int getWidth() {
        return this.image.getWidth();
    }

    public int getHeight() {
        return this.image.getHeight();
    }

    public int getSourceType() {
        return this.sourceType;
    }

    public void setSourceType(int n) {
        this.sourceType = n;
    }

    public void setLayer(int n) {
        this.layer = n;
    }

    public int getLayer() {
        return this.layer;
    }

    /**
     * Byte-built images keep type 2; any other type goes back to 0.
     */
    public void reset() {
        if (this.sourceType != 2) {
            this.sourceType = 0;
        }
    }
}
