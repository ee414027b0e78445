/*
 * Replacement for the Nokia UI API class of this name, for this project's runs on MicroEmulator:
 * only the members that GameCanvas and ImageBuffer call. The pixel format is 16-bit ARGB 4444.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int TYPE_USHORT_4444_ARGB = 4444;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height,
            int manipulation, int format);

    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

    int getNativePixelFormat();
}
