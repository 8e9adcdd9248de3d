package com.duokan.kernel.epublib;

import com.duokan.kernel.DkBox;
import com.duokan.kernel.DkFlowPosition;
import com.duokan.kernel.DkFlowRenderOption;
import com.duokan.kernel.DkPos;

/**
 * Stand-in for a laid-out page of an EPUB book in the native book engine; pages of the stand-in
 * books are empty.
 */
public class DkePage {

    /** Hides the page's elements of a kind (the engine numbers the kinds). */
    public void setInvisible(int kind) {
    }

    public boolean checkPageElements() {
        return true;
    }

    public void buildPageElements() {
    }

    /** The render stamp; the low bit tells that rendering is still going on. */
    public long checkRenderStatus() {
        return 0L;
    }

    public void render(DkFlowRenderOption option) {
    }

    public long getPageHeight() {
        return 0L;
    }

    public String getTextContent() {
        return "";
    }

    public String getChars() {
        return "";
    }

    public String getTextContentOfRange(DkFlowPosition start, DkFlowPosition end) {
        return "";
    }

    public DkBox[] getTextRects(DkFlowPosition start, DkFlowPosition end) {
        return new DkBox[0];
    }

    public DkFlowPosition[] getCharPositions() {
        return new DkFlowPosition[0];
    }

    public DkFlowPosition[] getSelectionRange(DkPos start, DkPos end) {
        return new DkFlowPosition[0];
    }

    public DkFlowPosition[] hitTestTextRangeByMode(DkPos pos, int mode) {
        return new DkFlowPosition[0];
    }

    public DkeLinkInfo hitTestLink(DkPos pos) {
        return null;
    }

    public void getBeginPosition(DkFlowPosition position) {
    }

    public void getEndPosition(DkFlowPosition position) {
    }

    public long getFrameCount() {
        return 0L;
    }

    public DkBox getFrameBoxOnPage(int index) {
        return new DkBox();
    }

    public long getGlobalFrameIndex(int index) {
        return index;
    }

    public DkeHitTestInfo[] getImages() {
        return new DkeHitTestInfo[0];
    }

    public DkeHitTestInfo[] getFootnotes() {
        return new DkeHitTestInfo[0];
    }

    public DkeHitTestInfo[] getMedias() {
        return new DkeHitTestInfo[0];
    }

    public DkeInteractiveGifImage[] getInteractiveGifImages() {
        return new DkeInteractiveGifImage[0];
    }

    public DkeGallery[] getGalleries() {
        return new DkeGallery[0];
    }

    public DkeMultiCallout[] getMultiCallouts() {
        return new DkeMultiCallout[0];
    }

    public DkePreText[] getPreTexts() {
        return new DkePreText[0];
    }
}
