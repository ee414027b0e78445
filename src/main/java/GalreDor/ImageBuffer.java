/*
 * Holds one Image together with its Graphics and its Nokia DirectGraphics. It also records a
 * sourceType (1 for a blank image, 2 for one decoded from bytes) and a caller-set layer number.
 * One of the two init methods must run first, because every field stays null until then.
 */
package GalreDor;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageBuffer {
    private Image image;
    private Graphics graphics;
    private DirectGraphics directGraphics;
    private int sourceType;
    private int layer;

    /**
     * Creates a blank mutable image of width by height pixels.
     */
    public void initBlank(int width, int height) {
        this.image = Image.createImage(width, height);
        this.graphics = this.image.getGraphics();
        this.directGraphics = DirectUtils.getDirectGraphics(this.graphics);
        this.sourceType = 1;
    }

    /**
     * Builds the image from encoded bytes, using length bytes starting at offset.
     */
    public void initFromBytes(byte[] data, int offset, int length) {
        // getGraphics on the next line works only if the decoded image is mutable.
        this.image = DirectUtils.createImage(data, offset, length);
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

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public int getLayer() {
        return this.layer;
    }

    /**
     * Clears sourceType to 0 unless the image was decoded from bytes (type 2). The image, the
     * graphics and the layer are left untouched.
     */
    public void reset() {
        if (this.sourceType != 2) {
            this.sourceType = 0;
        }
    }
}
