/*
 * Makes images for drawing. It loads one from a resource path, copies an image with one alpha
 * level on every pixel, or fills a panel with one of three tints; alpha is a percent. The screen
 * size fields start at 176 by 208.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageUtil {
    public static short screenWidth = 176;
    public static short screenHeight = 208;

    public static final Image loadImage(String path) {
        Image res = null;
        try {
            // On failure the stack trace is printed and null is returned.
            res = Image.createImage(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public static final Image withAlpha(Image img, int alpha) {
        if (img == null) {
            return null;
        }

        if (alpha < 0) {
            alpha = 0;
        }
        if (alpha > 100) {
            alpha = 100;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        int[] rgbData = new int[w * h];
        img.getRGB(rgbData, 0, w, 0, 0, w, h);

        for (int i = 0; i < rgbData.length; i++) {
            // Replaces each pixel's own alpha, so transparent pixels become as opaque as the rest.
            // Percent 50 gives 255 * 50 / 100 = 127 as the alpha byte.
            int a = (255 * alpha / 100) << 24 & 0xFF000000;
            int rgb = rgbData[i] & 0xFFFFFF;
            rgbData[i] = a | rgb;
        }

        return Image.createRGBImage(rgbData, w, h, true);
    }

    public static final Image createTintedPanel(int alpha, int w, int h, int tint) {
        Image res = null;
        int[] rgbData;
        // Expects alpha from 0 to 100; unlike withAlpha it does not clamp it.
        if (w <= 0 || h <= 0) {
            return null;
        } else {
            rgbData = new int[w * h];
            for (int i = 0; i < rgbData.length; i++) {
                // Tint 0 is white, 1 red and 2 black. The 0x50 alpha set here is replaced in the
                // next loop. Any other tint leaves RGB zero, which gives black at the requested
                // alpha.
                if (tint == 0) {
                    rgbData[i] = 0x50ffffff;
                } else if (tint == 1) {
                    rgbData[i] = 0x50ff0000;
                } else if (tint == 2) {
                    rgbData[i] = 0x50000000;
                }
            }

            for (int i = 0; i < rgbData.length; i++) {
                int a = (255 * alpha / 100) << 24 & 0xFF000000;
                int rgb = rgbData[i] & 0xFFFFFF;
                rgbData[i] = a | rgb;
            }
        }

        try {
            res = Image.createRGBImage(rgbData, w, h, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

}
