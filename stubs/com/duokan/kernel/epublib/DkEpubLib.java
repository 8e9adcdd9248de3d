package com.duokan.kernel.epublib;

/**
 * Stand-in for the native engine's EPUB library; nothing is loaded, its version is the stand-in's.
 */
public class DkEpubLib {

    public void initialize(String kernelDirectory) {
    }

    public void setDeviceParams(int width, int height, int colors, int dpi) {
    }

    public String getKernelVersion() {
        return com.duokan.kernel.DkUtils.KERNEL_VERSION;
    }

    /** Whether simplified Chinese text is shown in traditional characters. */
    public void setChsToCht(boolean convert) {
    }
}
