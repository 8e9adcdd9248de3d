package com.duokan.kernel.txtlib;

/**
 * Stand-in for a laid-out page of the native TXT engine; with an empty book it is the one empty
 * page, both before the first and after the last.
 */
public class DktPage {

    public long getOffsetInByte() {
        return 0L;
    }

    public long getSizeInByte() {
        return 0L;
    }

    public boolean isBeforeFirstPage() {
        return true;
    }

    public boolean isAfterLastPage() {
        return true;
    }
}
