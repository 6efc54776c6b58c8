package com.siemens.mp.game;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Siemens phone API (com.siemens.mp.game.GraphicObjectManager): draws its
 * visible objects, in the order added, onto an image. Written from this project's callers.
 */
public class GraphicObjectManager {
    Vector objects = new Vector();

    public void addObject(GraphicObject object) {
        objects.addElement(object);
    }

    public void paint(Image image, int x, int y) {
        for (int i = 0; i < objects.size(); i++) {
            GraphicObject object = (GraphicObject) objects.elementAt(i);
            if (object.visible)
                object.paint(image, x, y);
        }
    }
}
