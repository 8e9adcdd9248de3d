package com.duokan.kernel.txtlib;

import java.nio.charset.StandardCharsets;

import com.duokan.kernel.DkBox;
import com.duokan.kernel.DkFlowRenderOption;
import com.duokan.kernel.DkPos;

/**
 * Stand-in for a page of the native TXT engine: a byte range of the book's file and its text (UTF-8).
 * Nothing is laid out: the page draws nothing and its text has no boxes. The one page of an empty
 * book is both before the first and after the last.
 */
public class DktPage {
    private final byte[] content;
    private final int start;
    private final int end;
    private final boolean beforeFirst;
    private final boolean afterLast;

    public DktPage() {
        this(new byte[0], 0, 0, true, true);
    }

    DktPage(byte[] content, int start, int end, boolean beforeFirst, boolean afterLast) {
        this.content = content;
        this.start = start;
        this.end = end;
        this.beforeFirst = beforeFirst;
        this.afterLast = afterLast;
    }

    public long getOffsetInByte() {
        return start;
    }

    public long getSizeInByte() {
        return end - start;
    }

    public boolean isBeforeFirstPage() {
        return beforeFirst;
    }

    public boolean isAfterLastPage() {
        return afterLast;
    }

    /** Draws the page into the option's bitmap; nothing is laid out, so nothing is drawn. */
    public void render(DkFlowRenderOption option) {
    }

    public String getTextContent() {
        return new String(content, start, end - start, StandardCharsets.UTF_8);
    }

    /** The text between two byte offsets of the book, cut to this page. */
    public String getTextContentOfRange(long from, long to) {
        int a = (int) Math.max(start, Math.min(from, end));
        int b = (int) Math.max(a, Math.min(to, end));
        return new String(content, a, b - a, StandardCharsets.UTF_8);
    }

    /** The boxes of the text between two byte offsets; nothing is laid out, so none. */
    public DkBox[] getTextRects(long from, long to) {
        return new DkBox[0];
    }

    /** The text selected between two points; nothing is laid out, so none. */
    public long[] getSelectionRange(DkPos from, DkPos to) {
        return new long[0];
    }

    /** The text (a word, by mode) at a point; nothing is laid out, so none. */
    public long[] hitTestTextRangeByMode(DkPos pos, int mode) {
        return new long[0];
    }

    /** The byte offset of each character of the page. */
    public long[] getCharPositions() {
        long[] positions = new long[end - start];
        int count = 0;
        for (int i = start; i < end; i++) {
            if ((content[i] & 0xC0) != 0x80) {
                positions[count++] = i;
            }
        }
        long[] result = new long[count];
        System.arraycopy(positions, 0, result, 0, count);
        return result;
    }
}
