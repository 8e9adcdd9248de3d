package com.duokan.kernel.epublib;

/**
 * Stand-in for the native book engine's filler page, laid out to pad a chapter; it is as empty as
 * any stand-in page.
 */
public class DkeStuffingPage extends DkePage {
}
