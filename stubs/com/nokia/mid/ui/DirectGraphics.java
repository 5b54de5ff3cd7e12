/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves, working on MicroEmulator's
 * Graphics: 16-bit pixels (444 RGB, 4444 ARGB) drawn and read back, images drawn with a manipulation
 * (rotated counter-clockwise, then flipped), and colours with alpha.
 */
package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEImmutableImage;
import org.microemu.device.j2se.J2SEMutableImage;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int TYPE_USHORT_444_RGB = 444;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    private Graphics2D awt() {
        return ((J2SEDisplayGraphics) graphics).getGraphics();
    }

    public void setARGBColor(int argb) {
        graphics.setColor(argb & 0xffffff);
        awt().setColor(new Color(argb, true));
    }

    /**
     * The anchor is ignored here: the top left always lands at x, y, whereas Nokia's
     * DirectGraphics places the image by the anchor.
     */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        // the pixels, alpha included, straight from the emulator's AWT image: asking its immutable
        // images for their size first can fail on newer JDKs
        PixelGrabber grabber = new PixelGrabber(image.isMutable() ? ((J2SEMutableImage) image).getImage()
                : ((J2SEImmutableImage) image).getImage(), 0, 0, -1, -1, true);
        try {
            grabber.grabPixels();
        } catch (InterruptedException e) {
            return;
        }
        draw((int[]) grabber.getPixels(), grabber.getWidth(), grabber.getHeight(), x, y, manipulation);
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int pixel = pixels[offset + row * scanlength + col];
                if (format != TYPE_USHORT_4444_ARGB || !transparency) {
                    pixel |= 0xf000;
                }
                // each 4-bit channel n becomes the 8-bit n * 17, which reads back as n
                argb[row * width + col] = (pixel >> 12 & 15) * 0x11000000 | (pixel >> 8 & 15) * 0x110000
                        | (pixel >> 4 & 15) * 0x1100 | (pixel & 15) * 0x11;
            }
        }
        draw(argb, width, height, x, y, manipulation);
    }

    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
            int format) {
        int[] argb = new int[width * height];
        ((DisplayGraphics) graphics).getImage().getRGB(argb, 0, width, x + graphics.getTranslateX(),
                y + graphics.getTranslateY(), width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = argb[row * width + col];
                int alpha = format == TYPE_USHORT_4444_ARGB ? c >>> 28 << 12 : 0;
                pixels[offset + row * scanlength + col] = (short) (alpha | c >> 12 & 0xf00 | c >> 8 & 0xf0 | c >> 4 & 0xf);
            }
        }
    }

    private void draw(int[] argb, int width, int height, int x, int y, int manipulation) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int rotation = manipulation & 0xfff;
        boolean turned = rotation == 90 || rotation == 270;
        int outWidth = turned ? height : width;
        int outHeight = turned ? width : height;
        BufferedImage image = new BufferedImage(outWidth, outHeight, BufferedImage.TYPE_INT_ARGB);
        for (int sy = 0; sy < height; sy++) {
            for (int sx = 0; sx < width; sx++) {
                int dx = sx;
                int dy = sy;
                if (rotation == 90) {
                    dx = sy;
                    dy = width - 1 - sx;
                } else if (rotation == 180) {
                    dx = width - 1 - sx;
                    dy = height - 1 - sy;
                } else if (rotation == 270) {
                    dx = height - 1 - sy;
                    dy = sx;
                }
                if ((manipulation & FLIP_HORIZONTAL) != 0) {
                    dx = outWidth - 1 - dx;
                }
                if ((manipulation & FLIP_VERTICAL) != 0) {
                    dy = outHeight - 1 - dy;
                }
                image.setRGB(dx, dy, argb[sy * width + sx]);
            }
        }
        awt().drawImage(image, x, y, null);
    }
}
