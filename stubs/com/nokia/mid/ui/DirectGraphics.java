// Stand-in for Nokia's UI API, which no registry serves: only what mineField calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics
{
    private final Graphics graphics;

    DirectGraphics(Graphics g)
    {
        graphics = g;
    }

    // Draws the image through the MIDP Graphics as it is: manipulation 0, no flip or rotation,
    // is the only one mineField asks for.
    public void drawImage(Image img, int x, int y, int anchor, int manipulation)
    {
        graphics.drawImage(img, x, y, anchor);
    }
}
