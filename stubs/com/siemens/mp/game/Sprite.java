package com.siemens.mp.game;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Siemens phone API (com.siemens.mp.game.Sprite): frames of w x h 1-bit pixels
 * with a mask (1 opaque). Written from this project's callers.
 */
public class Sprite extends GraphicObject {
    byte[] pixels, mask;
    int pixelOffset, maskOffset, width, height, frame, x, y;

    public Sprite(byte[] pixels, int pixelOffset, int width, int height, byte[] mask, int maskOffset, int frameCount) {
        this.pixels = pixels;
        this.pixelOffset = pixelOffset;
        this.width = width;
        this.height = height;
        this.mask = mask;
        this.maskOffset = maskOffset;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void paint(Image image, int dx, int dy) {
        int size = (width + 7) / 8 * height;
        int[] rgb = toRGB(pixels, pixelOffset + frame * size, mask, maskOffset + frame * size, width, height);
        draw(image, rgb, dx + x, dy + y, width, height);
    }
}
