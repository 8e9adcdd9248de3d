package com.duokan.kernel.epublib;

/**
 * Stand-in for an entry of an EPUB book's table of contents in the native book engine; it only
 * carries its fields.
 */
public class DKETocPointWrapper {
    private final long handle;

    public DKETocPointWrapper(long handle) {
        this.handle = handle;
    }

    public long GetChildCount() {
        return 0L;
    }

    /** The engine's handle of a child entry. */
    public long GetChildByIndex(int index) {
        return 0L;
    }

    public void GetDestPosition(DKFlowPosition position) {
    }

    public String GetTitle() {
        return "";
    }

    public String getDestPortionId() {
        return "";
    }

    public int GetDepth() {
        return 1;
    }

    public boolean IsContentValid() {
        return true;
    }
}
