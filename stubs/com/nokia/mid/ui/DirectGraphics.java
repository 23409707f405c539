package com.nokia.mid.ui;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API of the phone: polygons in ARGB colours over a MIDP Graphics. The
 * top byte of a colour is its alpha; a fill is blended over the picture as an RGB image, since
 * the emulator's drawRGB writes the pixels without blending.
 */
public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void setARGBColor(int argb) {
        g.setColor(argb & 0xFFFFFF);
    }

    public void drawPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
        g.setColor(argb & 0xFFFFFF);
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            g.drawLine(xs[i] + xOffset, ys[i] + yOffset, xs[j] + xOffset, ys[j] + yOffset);
        }
    }

    /**
     * Fills the pixels whose centres lie inside the polygon (even-odd rule) within the clip.
     */
    public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
        int left = g.getClipX();
        int top = g.getClipY();
        int width = g.getClipWidth();
        int height = g.getClipHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] pixels = new int[width * height];
        double[] crossings = new double[n];
        for (int row = 0; row < height; row++) {
            double y = top + row + 0.5;
            int count = 0;
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                double y0 = ys[i] + yOffset;
                double y1 = ys[j] + yOffset;
                if ((y0 <= y && y < y1) || (y1 <= y && y < y0)) {
                    double x0 = xs[i] + xOffset;
                    double x1 = xs[j] + xOffset;
                    crossings[count++] = x0 + (y - y0) * (x1 - x0) / (y1 - y0);
                }
            }
            Arrays.sort(crossings, 0, count);
            for (int k = 0; k + 1 < count; k += 2) {
                for (int col = 0; col < width; col++) {
                    double x = left + col + 0.5;
                    if (x >= crossings[k] && x < crossings[k + 1]) {
                        pixels[row * width + col] = argb;
                    }
                }
            }
        }
        g.drawImage(Image.createRGBImage(pixels, width, height, true), left, top, Graphics.TOP | Graphics.LEFT);
    }
}
