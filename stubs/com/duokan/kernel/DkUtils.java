package com.duokan.kernel;

/**
 * Stand-in for the native book engine's helper calls. The engine is not rebuilt: word
 * segmentation has nothing to load, text is given back unconverted and no font is known as a
 * Chinese one.
 */
public class DkUtils {

    public static void initWordSeg(String dataPath) {
    }

    public static String chs2chtText(String text) {
        return text;
    }

    public static boolean isZhFont(String fontPath) {
        return false;
    }
}
