package com.duokan.kernel.epublib;

import com.duokan.kernel.DkBox;
import com.duokan.kernel.DkFlowPosition;
import com.duokan.kernel.DkFlowRenderOption;

/**
 * Stand-in for an EPUB book opened by the native engine; its chapters are empty.
 */
public class DkeBook {

    /** Start and end byte offset of a chapter; empty chapters start and end at 0. */
    public long[] getChapterOffsetRange(long chapterIndex) {
        return new long[] { 0L, 0L };
    }

    public DkFlowPosition[] getFlowPositionRange(long startChapter, long startOffset, long endChapter, long endOffset) {
        return new DkFlowPosition[] { new DkFlowPosition(), new DkFlowPosition() };
    }

    /** What the engine asks of the app while it reads a book (certificates, resources). */
    public interface Callback {
    }

    public boolean isValid() {
        return true;
    }

    public void close() {
    }

    /** The revision of the book's content; the stand-in books have none. */
    public String getBookRevision() {
        return null;
    }

    public String getChapterId(long chapterIndex) {
        return "";
    }

    /** The index of the chapter with this id, or -1 when the book has none. */
    public long getChapterIndex(String chapterId) {
        return -1L;
    }

    public String getChapterPackUri(long chapterIndex) {
        return "";
    }

    public int getChapterType(long chapterIndex) {
        return 0;
    }

    public boolean isDrmChapter(long chapterIndex) {
        return false;
    }

    /** 0 for horizontal text; the engine's other values are its vertical modes. */
    public int getWritingMode() {
        return 0;
    }

    public int getLayoutType() {
        return 0;
    }

    public DkePage getPageOfChapterEx(long chapterIndex, long pageIndex) {
        return new DkePage();
    }

    public String getChapterTextOfRange(DkFlowPosition start, DkFlowPosition end) {
        return "";
    }

    public DkFlowPosition getFlowPositionByLink(String target, String anchor) {
        return null;
    }

    /** Looks for a text near a position of a chapter; the empty book finds nothing. */
    public DkeFuzzyMatchResult fuzzyMatch(String chapterId, DkFlowPosition near, String text) {
        return new DkeFuzzyMatchResult();
    }

    /** Draws part of an image of the book into the option's bitmap; 0 when done. */
    public long renderImage(String path, DkFlowRenderOption option, DkBox target, DkBox source, int width, int height) {
        return 0L;
    }
}
