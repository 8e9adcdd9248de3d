package com.duokan.kernel.epublib;

/**
 * Stand-in for the native book engine's page shown where a chapter failed to lay out; it is as
 * empty as any stand-in page.
 */
public class DkeErrorPage extends DkePage {
}
