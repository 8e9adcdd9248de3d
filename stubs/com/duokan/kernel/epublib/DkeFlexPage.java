package com.duokan.kernel.epublib;

import com.duokan.kernel.DkBox;
import com.duokan.kernel.DkFlowRenderOption;
import com.duokan.kernel.DkPos;

/**
 * Stand-in for the native book engine's page of flexible height; it is as empty as any stand-in
 * page.
 */
public class DkeFlexPage {
    private float layoutWidth = 0f;
    private float layoutHeight = 0f;

    public void setPageTopLeft(DkPos topLeft) {
    }

    public void setPageWidth(int width) {
        layoutWidth = Math.max(0, width);
    }

    public void setLineGap(float gap) {
    }

    public void setParaSpacing(float spacing) {
    }

    public void setTabStop(float tabStop) {
    }

    public void setFirstLineIndent(float indent) {
    }

    public void setFontSize(float size) {
    }

    /** Lays the empty text out: the page keeps the width it was given and has no height. */
    public void measureSize() {
        layoutHeight = 0f;
    }

    public void calcPageLayout() {
    }

    public float getLayoutWidth() {
        return layoutWidth;
    }

    public float getLayoutHeight() {
        return layoutHeight;
    }

    public void renderArea(DkFlowRenderOption option, DkBox area) {
    }
}
