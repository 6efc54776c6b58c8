package com.siemens.mp.ui;

import com.siemens.mp.game.ExtendedImage;

/**
 * Stand-in for the Siemens phone API (com.siemens.mp.ui.Image), written from this project's
 * callers.
 */
public class Image {
    //! An image drawn from 1-bit rows ((width+7)/8 bytes a row, 1 black, 0 white).
    public static javax.microedition.lcdui.Image createImageFromBitmap(byte[] bits, int width, int height) {
        ExtendedImage image = new ExtendedImage(javax.microedition.lcdui.Image.createImage(width, height));
        image.setPixels(bits, 0, 0, width, height);
        return image.getImage();
    }
}
