package com.duokan.kernel.epublib;

import com.duokan.kernel.DkBox;
import com.duokan.kernel.DkFlowPosition;
import com.duokan.kernel.DkFlowRenderOption;
import com.duokan.kernel.DkPos;

/**
 * Stand-in for a gallery of pictures on a laid-out EPUB page of the native book engine; the stand-
 * in has no pictures.
 */
public class DkeGallery {
    private int activeCell = 0;

    public int getCellCount() {
        return 0;
    }

    public int getCurActiveCell() {
        return activeCell;
    }

    public void setCurActiveCell(int cell) {
        activeCell = cell;
    }

    public int getTitleCount() {
        return 0;
    }

    public void renderCellFirstTitle(int cell, DkFlowRenderOption option) {
    }

    public void renderCellSecondTitle(int cell, DkFlowRenderOption option) {
    }

    public DkBox getBoundary() {
        return new DkBox();
    }

    public DkBox getImageBoundaryInGallery() {
        return new DkBox();
    }

    public DkBox getFirstTitleBoundaryInGallery() {
        return new DkBox();
    }

    public DkBox getSecondTitleBoundaryInGallery() {
        return new DkBox();
    }

    public DkFlowPosition getBeginPosition() {
        return new DkFlowPosition();
    }

    public DkFlowPosition getEndPosition() {
        return new DkFlowPosition();
    }

    public DkBox[] getTextRects(DkFlowPosition start, DkFlowPosition end) {
        return new DkBox[0];
    }

    public DkFlowPosition[] getSelectionRange(DkPos start, DkPos end) {
        return new DkFlowPosition[0];
    }

    public DkFlowPosition[] hitTestTextRange(DkPos pos) {
        return new DkFlowPosition[0];
    }

    public DkeLinkInfo hitTestLink(DkPos pos) {
        return null;
    }

    public DkeHitTestInfo[] getFootnotes() {
        return new DkeHitTestInfo[0];
    }

    public DkeHitTestInfo[] getInteractiveImages() {
        return new DkeHitTestInfo[0];
    }

    public void recycle() {
    }
}
