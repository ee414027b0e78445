/*
 * Replacement for the Nokia UI API class of this name, for this project's runs on MicroEmulator:
 * only the members that GameCanvas and ImageBuffer call. Pixels are read back through
 * MicroEmulator's own graphics (DisplayGraphics), since MIDP has no call for it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.DisplayGraphics;

public class DirectUtils {
    /**
     * Decodes the image bytes into a mutable image. MicroEmulator's mutable images hold no alpha,
     * so transparent source pixels come out opaque.
     */
    public static Image createImage(byte[] data, int offset, int length) {
        Image source = Image.createImage(data, offset, length);
        Image image = Image.createImage(source.getWidth(), source.getHeight());
        image.getGraphics().drawImage(source, 0, 0, Graphics.TOP | Graphics.LEFT);
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    private static class Direct implements DirectGraphics {
        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
            if (anchor == 0) {
                anchor = Graphics.TOP | Graphics.LEFT;
            }
            int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
                int height, int manipulation, int format) {
            int[] rgb = new int[width * height];
            boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = pixels[offset + row * scanlength + (mirror ? width - 1 - col : col)];
                    int argb = ((p >> 12 & 0xf) * 0x11) << 24 | ((p >> 8 & 0xf) * 0x11) << 16 | ((p >> 4 & 0xf) * 0x11) << 8 | (p & 0xf) * 0x11;
                    rgb[row * width + col] = transparency ? argb : argb | 0xff000000;
                }
            }
            // MicroEmulator's drawRGB writes straight into the image, past translation, clip and
            // alpha; an RGB image drawn through the Graphics honours all three.
            g.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
        }

        public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
            int[] rgb = new int[width * height];
            ((DisplayGraphics) g).getImage().getRGB(rgb, 0, width, x, y, width, height);
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int c = rgb[row * width + col];
                    pixels[offset + row * scanlength + col] = (short) ((c >>> 28) << 12 | (c >> 20 & 0xf) << 8 | (c >> 12 & 0xf) << 4 | (c >> 4 & 0xf));
                }
            }
        }

        public int getNativePixelFormat() {
            return TYPE_USHORT_4444_ARGB;
        }
    }
}
