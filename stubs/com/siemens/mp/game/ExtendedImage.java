package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Stand-in for the Siemens phone API (com.siemens.mp.game.ExtendedImage): 1-bit pixel access to
 * an MIDP image. Written from this project's callers.
 */
public class ExtendedImage {
    Image image;

    public ExtendedImage(Image image) {
        this.image = image;
    }

    public Image getImage() {
        return image;
    }

    //! Draws 1-bit rows ((w+7)/8 bytes a row, 1 black, 0 white) into the image at x, y.
    public void setPixels(byte[] bits, int x, int y, int w, int h) {
        GraphicObject.draw(image, GraphicObject.toRGB(bits, 0, null, 0, w, h), x, y, w, h);
    }

    //! Packs the image's pixels at x, y back into 1-bit rows, as setPixels reads them.
    public void getPixelBytes(byte[] bits, int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, x, y, w, h);
        int row = (w + 7) / 8;
        for (int i = 0; i < row * h; i++)
            bits[i] = 0;
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++)
                if ((rgb[j * w + i] & 0xFF) < 0x80)
                    bits[j * row + (i >> 3)] |= 0x80 >> (i & 7);
    }

    //! Puts the image on the screen outside paint, as the phone does.
    public void blitToScreen(int x, int y) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        // The screen's canvas starts at the display's paintable area, below its status line.
        x += display.getDisplayPaintable().x;
        y += display.getDisplayPaintable().y;
        display.getDisplayImage().getGraphics().drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        display.repaint(x, y, image.getWidth(), image.getHeight());
    }
}
