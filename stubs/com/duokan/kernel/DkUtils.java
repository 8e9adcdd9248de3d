package com.duokan.kernel;

/**
 * Stand-in for the native book engine's helper calls. The engine is not rebuilt: word
 * segmentation has nothing to load, text is given back unconverted, no font is known as a
 * Chinese one, and the store's encoded chapter text cannot be decoded (it is given back as it is).
 */
public class DkUtils {
    /** The version of this stand-in engine, which caches of laid-out books are kept with. */
    public static final String KERNEL_VERSION = "stand-in-1";

    /** The engine's decoding of a chapter's encoded text; the stand-in has no decoder and gives the bytes back. */
    public static byte[] decodeText(byte[] data) {
        return data;
    }

    public static void initWordSeg(String dataPath) {
    }

    public static String chs2chtText(String text) {
        return text;
    }

    public static String cht2chsText(String text) {
        return text;
    }

    /** Blurs the bitmap in place: a box blur of the radius, across then down. */
    public static void blurBitmap(android.graphics.Bitmap bitmap, int radius) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w == 0 || h == 0 || radius < 1 || !bitmap.isMutable()) {
            return;
        }
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        boxBlur(pixels, w, h, radius, 1, w);
        boxBlur(pixels, h, w, radius, w, 1);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    private static void boxBlur(int[] pixels, int length, int lines, int radius, int step, int lineStep) {
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            for (int i = 0; i < length; i++) {
                line[i] = pixels[base + i * step];
            }
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++, n++) {
                    int c = line[k];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                }
                pixels[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }

    public static boolean isZhFont(String fontPath) {
        return false;
    }
}
