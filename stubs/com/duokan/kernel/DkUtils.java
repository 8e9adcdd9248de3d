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

    public static boolean isZhFont(String fontPath) {
        return false;
    }
}
