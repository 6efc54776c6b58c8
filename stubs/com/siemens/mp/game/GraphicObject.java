package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Siemens phone API (com.siemens.mp.game): the base of what a
 * GraphicObjectManager draws. Written from this project's callers.
 */
public abstract class GraphicObject {
    boolean visible = true;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    //! Draws this object onto the image at the given offset.
    abstract void paint(Image image, int x, int y);

    //! Draws ARGB pixels onto the image at x, y, clipped to it, letting transparent ones through.
    static void draw(Image image, int[] rgb, int x, int y, int w, int h) {
        image.getGraphics().drawImage(Image.createRGBImage(rgb, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Turns 1-bit rows ((w+7)/8 bytes a row, most significant bit leftmost, 1 black, 0 white)
     * into ARGB pixels; where a mask is given, its 0 bits are transparent.
     */
    static int[] toRGB(byte[] bits, int offset, byte[] mask, int maskOffset, int w, int h) {
        int[] rgb = new int[w * h];
        int row = (w + 7) / 8;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int shift = 7 - (x & 7), i = y * row + (x >> 3);
                boolean opaque = mask == null || (mask[maskOffset + i] >> shift & 1) == 1;
                if (opaque)
                    rgb[y * w + x] = (bits[offset + i] >> shift & 1) == 1 ? 0xFF000000 : 0xFFFFFFFF;
            }
        return rgb;
    }
}
