package com.siemens.mp.game;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Siemens phone API (com.siemens.mp.game.TiledBackground): a map of 8x8 tiles.
 * Tile 0 lets the picture through, tile 1 covers it in white, and tiles from 3 on are drawn from
 * the pixel and mask data (1-bit, one byte a row). Written from this project's callers.
 */
public class TiledBackground extends GraphicObject {
    byte[] pixels, mask, map;
    int mapWidth, mapHeight, mapX, mapY;

    public TiledBackground(byte[] pixels, byte[] mask, byte[] map, int mapWidth, int mapHeight) {
        this.pixels = pixels;
        this.mask = mask;
        this.map = map;
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
    }

    //! Scrolls the map: the pixel at x, y of the map shows at the top left.
    public void setPositionInMap(int x, int y) {
        mapX = x;
        mapY = y;
    }

    void paint(Image image, int dx, int dy) {
        int w = image.getWidth(), h = image.getHeight();
        int[] rgb = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int mx = x + mapX, my = y + mapY;
                if (mx < 0 || my < 0 || mx >= mapWidth * 8 || my >= mapHeight * 8)
                    continue;
                int tile = map[(my >> 3) * mapWidth + (mx >> 3)] & 0xFF, i = (tile - 3) * 8 + (my & 7);
                if (tile == 1)
                    rgb[y * w + x] = 0xFFFFFFFF;
                else if (tile >= 3 && (mask[i] >> (7 - (mx & 7)) & 1) == 1)
                    rgb[y * w + x] = (pixels[i] >> (7 - (mx & 7)) & 1) == 1 ? 0xFF000000 : 0xFFFFFFFF;
            }
        draw(image, rgb, dx, dy, w, h);
    }
}
