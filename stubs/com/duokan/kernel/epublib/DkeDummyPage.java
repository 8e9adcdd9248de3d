package com.duokan.kernel.epublib;

/**
 * Stand-in for the native book engine's placeholder page of a chapter not yet laid out; it is as
 * empty as any stand-in page.
 */
public class DkeDummyPage extends DkePage {
}
