package com.duokan.kernel.txtlib;

import java.nio.charset.StandardCharsets;

import com.duokan.kernel.DkFindTextSnippet;

/**
 * Stand-in for a TXT book opened by the native engine: the file's bytes, read as UTF-8, cut into
 * pages of at most {@link #PAGE_BYTES} bytes that end at a line break where one is near (else at a
 * character's end). A page lays its characters out on a plain grid (see DktPage) but draws
 * nothing; there is no table of contents until one is set.
 * An empty file has one empty page, both before the first and after the last.
 */
public class DktBook {
    static final int PAGE_BYTES = 1024;
    private final long handle;
    private final byte[] content;
    private long[] toc = new long[0];
    private float fontSize = 16f;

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
        DktPage page = new DktPage(content, begin, end, false, false);
        page.setLayout(option == null ? null : option.mPaddingBox, fontSize);
        return page;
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

    /** Where the text is found from the offset on, at most maxResults times: each a start and an end byte offset. */
    public long[] findTextInBook(long offset, String text, int maxResults) {
        byte[] pattern = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        if (pattern.length == 0 || maxResults <= 0) {
            return new long[0];
        }
        long[] found = new long[maxResults * 2];
        int count = 0;
        for (int i = (int) Math.max(0L, offset); i + pattern.length <= content.length && count < maxResults; i++) {
            if (matchesAt(i, pattern)) {
                found[count * 2] = i;
                found[count * 2 + 1] = i + pattern.length;
                count++;
            }
        }
        long[] result = new long[count * 2];
        System.arraycopy(found, 0, result, 0, count * 2);
        return result;
    }

    private boolean matchesAt(int at, byte[] pattern) {
        for (int j = 0; j < pattern.length; j++) {
            if (content[at + j] != pattern[j]) {
                return false;
            }
        }
        return true;
    }

    /** The text around the match at the offset (up to length characters of its line) and where the match lies in it. */
    public DkFindTextSnippet getFindTextSnippet(long offset, String text, int length) {
        DkFindTextSnippet snippet = new DkFindTextSnippet();
        byte[] pattern = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        int at = (int) offset;
        if (at < 0 || at + pattern.length > content.length || !matchesAt(at, pattern)) {
            return snippet;
        }
        String before = new String(content, 0, at, StandardCharsets.UTF_8);
        String after = new String(content, at + pattern.length, content.length - at - pattern.length, StandardCharsets.UTF_8);
        int lineStart = before.lastIndexOf('\n') + 1;
        int lineEnd = after.indexOf('\n') < 0 ? after.length() : after.indexOf('\n');
        int room = Math.max(0, length - text.length());
        String head = before.substring(Math.max(lineStart, before.length() - room / 2));
        String tail = after.substring(0, Math.min(lineEnd, room - head.length() < 0 ? 0 : room - head.length()));
        snippet.mSnippetText = head + text + tail;
        snippet.mMatchStartPos = head.length();
        snippet.mMatchEndPos = head.length() + text.length();
        return snippet;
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
        fontSize = (float) size;
    }

    public void setLineGap(double lineGap) {
    }

    public void setParaSpacing(double paraSpacing) {
    }

    public void setFirstLineIndent(double indent) {
    }

    /** The colour the text is drawn in; nothing is drawn, so it is only noted. */
    public void setTextColor(com.duokan.kernel.DkArgbColor color) {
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
