package com.duokan.kernel.txtlib;

import java.nio.charset.StandardCharsets;

import com.duokan.kernel.DkFindTextSnippet;

/**
 * Stand-in for a TXT book opened by the native engine: the file's bytes, read as UTF-8, cut into
 * pages of at most {@link #PAGE_BYTES} bytes that end at a line break where one is near (else at a
 * character's end). Nothing is laid out or drawn; there is no table of contents until one is set.
 * An empty file has one empty page, both before the first and after the last.
 */
public class DktBook {
    static final int PAGE_BYTES = 1024;
    private final long handle;
    private final byte[] content;
    private long[] toc = new long[0];

    public DktBook(long handle) {
        this.handle = handle;
        this.content = DkTxtLib.contentOf(handle);
    }

    public int prepareParseContent(int flags) {
        return 0;
    }

    /** The page that starts at the offset (the first page for an offset before it, the last one after the end). */
    public DktPage acquirePage(long offset, DktParserOption option, int flags) {
        if (content.length == 0) {
            return new DktPage(content, 0, 0, true, true);
        }
        long start = Math.max(0L, Math.min(offset, content.length));
        if (start >= content.length) {
            start = pageStartBefore(content.length);
        }
        int begin = charStart((int) start);
        int end = pageEnd(begin);
        return new DktPage(content, begin, end, false, false);
    }

    public void releasePage(DktPage page) {
    }

    public void releasePage(long offset, DktParserOption option) {
    }

    /** Where the page after the one at the offset starts, or -1 after the last page. */
    public long calcNextPageOffset(DktParserOption option, long offset) {
        if (offset < 0 || offset >= content.length) {
            return -1L;
        }
        int end = pageEnd(charStart((int) offset));
        return end >= content.length ? -1L : end;
    }

    /** The byte offsets where the text is found from the offset on, at most maxResults of them. */
    public long[] findTextInBook(long offset, String text, int maxResults) {
        byte[] pattern = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        if (pattern.length == 0 || maxResults <= 0) {
            return new long[0];
        }
        long[] found = new long[maxResults];
        int count = 0;
        for (int i = (int) Math.max(0L, offset); i + pattern.length <= content.length && count < maxResults; i++) {
            int j = 0;
            while (j < pattern.length && content[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                found[count++] = i;
            }
        }
        long[] result = new long[count];
        System.arraycopy(found, 0, result, 0, count);
        return result;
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
        DkTxtLib.closeDocument(handle);
    }

    /** The start of the character that holds the byte (UTF-8 continuation bytes belong to the one before). */
    private int charStart(int offset) {
        int i = Math.min(offset, content.length);
        while (i > 0 && i < content.length && (content[i] & 0xC0) == 0x80) {
            i--;
        }
        return i;
    }

    private int pageEnd(int start) {
        int limit = Math.min(content.length, start + PAGE_BYTES);
        if (limit >= content.length) {
            return content.length;
        }
        for (int i = limit - 1; i > start + PAGE_BYTES * 3 / 4; i--) {
            if (content[i] == '\n') {
                return i + 1;
            }
        }
        return charStart(limit);
    }

    private int pageStartBefore(int offset) {
        int start = 0;
        for (int end = pageEnd(0); end < offset; end = pageEnd(end)) {
            start = end;
        }
        return start;
    }
}
