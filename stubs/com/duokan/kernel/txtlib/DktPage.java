package com.duokan.kernel.txtlib;

import java.nio.charset.StandardCharsets;

import com.duokan.kernel.DkBox;
import com.duokan.kernel.DkFlowRenderOption;
import com.duokan.kernel.DkPos;

/**
 * Stand-in for a page of the native TXT engine: a byte range of the book's file and its text (UTF-8).
 * The page draws nothing. Its text is laid out on a plain grid inside the padding box: each
 * character one cell a font size wide, rows one and a half font sizes high, a new row at a line
 * break or where the box ends; that grid is what points hit and what the text's boxes cover. The
 * one page of an empty book is both before the first and after the last.
 */
public class DktPage {
    private final byte[] content;
    private final int start;
    private final int end;
    private final boolean beforeFirst;
    private final boolean afterLast;
    private DkBox padding = null;
    private float fontSize = 16f;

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

    /** The page's characters, as its text. */
    public CharSequence getChars() {
        return getTextContent();
    }

    /** 0: the last render drew the whole page (the stand-in has nothing it cannot draw). */
    public int checkRenderStatus() {
        return 0;
    }

    /** The height the page's text takes: the padding box's top and bottom around its rows. */
    public double getPageHeight() {
        int rows = 0;
        for (int[] cell : layout()) {
            rows = Math.max(rows, cell[2] + 1);
        }
        float top = padding == null ? 0 : padding.mY0;
        return top + rows * fontSize * 1.5f;
    }

    /** The text between two byte offsets of the book, cut to this page. */
    public String getTextContentOfRange(long from, long to) {
        int a = (int) Math.max(start, Math.min(from, end));
        int b = (int) Math.max(a, Math.min(to, end));
        return new String(content, a, b - a, StandardCharsets.UTF_8);
    }

    /** The boxes of the text between two byte offsets: one a row. */
    public DkBox[] getTextRects(long from, long to) {
        int[][] cells = layout();
        java.util.List<DkBox> boxes = new java.util.ArrayList<>();
        DkBox box = null;
        int boxRow = -1;
        for (int[] cell : cells) {
            if (cell[0] < from || cell[0] >= to || cell[2] < 0) {
                continue;
            }
            DkBox cellBox = boxOf(cell);
            if (box != null && boxRow == cell[2]) {
                box.mX1 = cellBox.mX1;
            } else {
                box = cellBox;
                boxRow = cell[2];
                boxes.add(box);
            }
        }
        return boxes.toArray(new DkBox[0]);
    }

    /** The text from the character at one point to the one at the other: its start and end byte offsets; none off the text. */
    public long[] getSelectionRange(DkPos from, DkPos to) {
        int[][] cells = layout();
        int a = cellAt(cells, from);
        int b = cellAt(cells, to);
        if (a < 0 || b < 0) {
            return new long[0];
        }
        int first = Math.min(a, b);
        int last = Math.max(a, b);
        return new long[] { cells[first][0], cells[last][1] };
    }

    /** The text at a point: the character there, or (mode 2) the run of letters and digits that holds it; none off the text. */
    public long[] hitTestTextRangeByMode(DkPos pos, int mode) {
        int[][] cells = layout();
        int at = cellAt(cells, pos);
        if (at < 0) {
            return new long[0];
        }
        int first = at;
        int last = at;
        if (mode == 2 && Character.isLetterOrDigit(cells[at][4])) {
            while (first > 0 && cells[first - 1][2] >= 0 && Character.isLetterOrDigit(cells[first - 1][4])) {
                first--;
            }
            while (last + 1 < cells.length && cells[last + 1][2] >= 0 && Character.isLetterOrDigit(cells[last + 1][4])) {
                last++;
            }
        }
        return new long[] { cells[first][0], cells[last][1] };
    }

    void setLayout(DkBox padding, float fontSize) {
        this.padding = padding;
        this.fontSize = fontSize;
    }

    /** Each character of the page: its start and end byte offsets, row (-1 for a line break), column and code point. */
    private int[][] layout() {
        float width = padding == null ? Float.MAX_VALUE : padding.mX1 - padding.mX0;
        int columns = Math.max(1, (int) (width / fontSize));
        long[] positions = getCharPositions();
        int[][] cells = new int[positions.length][];
        int row = 0;
        int column = 0;
        for (int i = 0; i < positions.length; i++) {
            int begin = (int) positions[i];
            int stop = i + 1 < positions.length ? (int) positions[i + 1] : end;
            int codePoint = new String(content, begin, stop - begin, StandardCharsets.UTF_8).codePointAt(0);
            if (codePoint == '\n') {
                cells[i] = new int[] { begin, stop, -1, 0, codePoint };
                row++;
                column = 0;
                continue;
            }
            if (column == columns) {
                row++;
                column = 0;
            }
            cells[i] = new int[] { begin, stop, row, column++, codePoint };
        }
        return cells;
    }

    private DkBox boxOf(int[] cell) {
        float left = (padding == null ? 0 : padding.mX0) + cell[3] * fontSize;
        float top = (padding == null ? 0 : padding.mY0) + cell[2] * fontSize * 1.5f;
        return new DkBox(left, top, left + fontSize, top + fontSize * 1.5f);
    }

    private int cellAt(int[][] cells, DkPos pos) {
        for (int i = 0; i < cells.length; i++) {
            if (cells[i][2] < 0) {
                continue;
            }
            DkBox box = boxOf(cells[i]);
            if (pos.mX >= box.mX0 && pos.mX < box.mX1 && pos.mY >= box.mY0 && pos.mY < box.mY1) {
                return i;
            }
        }
        return -1;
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
