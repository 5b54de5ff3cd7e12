/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves, working on MicroEmulator.
 */
package com.nokia.mid.ui;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEMutableImage;

public class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }

    /** A mutable image filled with argb; its pixels keep their alpha when it is drawn or copied. */
    public static Image createImage(int width, int height, int argb) {
        J2SEMutableImage image = new J2SEMutableImage(width, height);
        BufferedImage pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels.setRGB(x, y, argb);
            }
        }
        try {
            // MicroEmulator's mutable images are opaque: give this one a buffer with alpha
            Field buffer = J2SEMutableImage.class.getDeclaredField("img");
            buffer.setAccessible(true);
            buffer.set(image, pixels);
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
        return image;
    }
}
