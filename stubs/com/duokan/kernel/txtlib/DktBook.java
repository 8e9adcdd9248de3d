package com.duokan.kernel.txtlib;

import com.duokan.kernel.DkFindTextSnippet;

/**
 * Stand-in for a TXT book opened by the native engine. It is empty: every page acquired is the
 * one empty page at offset 0, nothing is found and there is no table of contents.
 */
public class DktBook {
    private final long handle;
    private long[] toc = new long[0];

    public DktBook(long handle) {
        this.handle = handle;
    }

    public int prepareParseContent(int flags) {
        return 0;
    }

    public DktPage acquirePage(long offset, DktParserOption option, int flags) {
        return new DktPage();
    }

    public void releasePage(DktPage page) {
    }

    public void releasePage(long offset, DktParserOption option) {
    }

    public long calcNextPageOffset(DktParserOption option, long offset) {
        return -1L;
    }

    public long[] findTextInBook(long offset, String text, int maxResults) {
        return new long[0];
    }

    public DkFindTextSnippet getFindTextSnippet(long offset, String text, int length) {
        return new DkFindTextSnippet();
    }

    public long[] getToc() {
        return toc;
    }

    public void setToc(long[] offsets) {
        toc = offsets;
    }

    public String getChapterTitle(long offset) {
        return "";
    }

    public void setFontFamily(String font, int charset) {
    }

    public void setFontSize(double size) {
    }

    public void setLineGap(double lineGap) {
    }

    public void setParaSpacing(double paraSpacing) {
    }

    public void setFirstLineIndent(double indent) {
    }

    public void close() {
    }
}
