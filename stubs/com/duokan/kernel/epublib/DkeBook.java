package com.duokan.kernel.epublib;

import com.duokan.kernel.DkBox;
import com.duokan.kernel.DkFindTextSnippet;
import com.duokan.kernel.DkFlowPosition;
import com.duokan.kernel.DkFlowRenderOption;
import com.duokan.kernel.DkStream;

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
        /** The certificates that open a DRM book; null when the app has none. */
        byte[][] queryCert();

        /** A resource of the book that the app supplies itself (a font, a large image); null for none. */
        DkeResourceStream queryResource(DkeResourceDescriptor resource);
    }

    /** The number of chapters; the stand-in books have none. */
    public long getChapterCount() {
        return 0L;
    }

    /** Lays out a chapter under the parser's options and gives its page count; the stand-in's chapters have none. */
    public long getPageCountOfChapter(long chapterIndex, DkeParserOption option) {
        return 0L;
    }

    /** The number of comic frames; the stand-in books have none. */
    public int getComicsFrameCount() {
        return 0;
    }

    public long getChapterIndexOfFrame(int frameIndex) {
        return -1L;
    }

    /** A comic frame by index, or null where the book has no such frame. */
    public DkeComicsFrame getComicsFrame(int frameIndex) {
        return null;
    }

    /** The description of a resource of the book by its path (no resource: an empty description). */
    public DkeResourceDescriptor getResource(String path) {
        final DkeResourceDescriptor resource = new DkeResourceDescriptor();
        resource.resourceUri = path;
        return resource;
    }

    /** The audio texts of a chapter; the stand-in books have none. */
    public DkeAudioText[] getAudioTexts(long chapterIndex) {
        return new DkeAudioText[0];
    }

    /** A media file of a chapter, or null where it has none. */
    public DkStream getMediaStream(long chapterIndex, String url) {
        return null;
    }

    /**
     * Finds a text from a position on: the start and end of each match, up to count matches; the
     * empty book finds nothing.
     */
    public DkFlowPosition[] findTextInBook(DkFlowPosition from, String text, int count) {
        return new DkFlowPosition[0];
    }

    /** The text around a match, up to length characters; the empty book gives an empty snippet. */
    public DkFindTextSnippet getFindTextSnippet(DkFlowPosition at, String text, int length) {
        return new DkFindTextSnippet();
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
