/*
 * Static helpers that connect reader specs to the DkEpubLib book API. buildParserOption turns a
 * PositionIndexMap into page and padding boxes for one chapter, openBook and closeBook pick a
 * DkeBookEx constructor by source subtype and later release it, and isPositionInRange compares
 * flow positions. relocateAnnotations sorts saved SelectionRange annotations and moves each one
 * onto the current book. For each annotation, fuzzyRelocate first rematches the stored text when
 * the book revision is newer, and relocateAnchor, tried only when that fails, remaps chapters by
 * id and re-resolves positions made under another kernel version.
 */
package app.document.view.spread;

import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;

import com.duokan.kernel.DkBox;
import com.duokan.kernel.DkFlowPosition;
import com.duokan.kernel.epublib.DkeBook;
import com.duokan.kernel.epublib.DkeBookEx;
import com.duokan.kernel.epublib.DkeFuzzyMatchResult;
import com.duokan.kernel.epublib.DkePage;
import com.duokan.kernel.epublib.DkeParserOption;
import com.duokan.reader.domain.document.Wrapper;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.pdf.layout.page.LabeledValue;
import app.pdf.layout.page.Position;
import app.core.domain.util.TextScript;
import app.core.domain.util.VersionInfo;

public final class MarketUrls {

    /**
     * Builds the kernel's per-chapter layout options.
     */
    public static DkeParserOption buildParserOption(final PositionIndexMap spec, final long chapterIndex) {
        //宽高不能小于 20
        int width = Math.max(spec.width, 20);
        int height = Math.max(spec.height, 20);

        // Padding is read without a null check, so spec.padding must be set.
        Rect padding = spec.padding;

        final DkeParserOption opt = new DkeParserOption();

        // The page box spans the whole page from the origin; e.g. a 10x500 spec becomes 20x500
        // after the floor above.
        opt.mPageBox = new DkBox();
        opt.mPageBox.mX0 = 0;
        opt.mPageBox.mY0 = 0;
        opt.mPageBox.mX1 = width;
        opt.mPageBox.mY1 = height;

        // The padding box is the page inset on every side: a width of 600 with left and right
        // padding of 30 gives x from 30 to 570.
        opt.mPaddingBox = new DkBox();
        opt.mPaddingBox.mX0 = padding.left;
        opt.mPaddingBox.mY0 = padding.top;
        opt.mPaddingBox.mX1 = width - padding.right;
        opt.mPaddingBox.mY1 = height - padding.bottom;

        opt.mPageTableMode = 1;

	    opt.mChapterIndex	= chapterIndex;
	    // Extra stuffing count for this chapter, 0 when spec.offsets has no entry for it; the
	    // stored number is narrowed to int.
	    opt.mStuffings		= spec.offsets.containsKey( chapterIndex ) ? spec.offsets.get( chapterIndex ).intValue( ) : 0;

        //出血
        opt.mBleed = spec.bleed;

        return opt;
    }

    /**
     * Opens without a load callback.
     */
    public static DocumentInfo openBook(final String uri, DefaultPageFlow spec) {
        return openBook(uri, spec, null);
    }

    /**
     * 按来源类型打开书籍
     */
    public static DocumentInfo openBook(final String url, DefaultPageFlow spec, final DkeBook.Callback listener) {
        // filter stays null except for property sources, whose entries become the flattened pairs.
        String[] filter;
        DocumentInfo result = new DocumentInfo();
        File file = new File(Uri.parse(url)
            .getPath());
        DkeBookEx book;
        // Font sources pass their font bytes and the callback; property sources pass flattened
        // pairs and the cache flag but no callback; any other spec passes null fonts.
        if (spec instanceof FontBookSource) {
            FontBookSource source = (FontBookSource) spec;
            book = new DkeBookEx(file.getAbsolutePath(), BookKernel.getInstance()
                .getTempDirectory(), listener, source.fontData);
            filter = null;
        } else if (spec instanceof PropertyBookSource) {
            PropertyBookSource source = (PropertyBookSource) spec;
            filter = flattenPairs(source.entries);
            book = new DkeBookEx(file.getAbsolutePath(), filter, "", "", BookKernel.getInstance()
                .getTempDirectory(), source.useCache);
        } else {
            book = new DkeBookEx(file.getAbsolutePath(), BookKernel.getInstance()
                .getTempDirectory(), listener, (byte[][]) null);
            filter = null;
        }

        // The pairs are kept with the book so closeBook can clear both together.
        result.pairs = filter;
        result.book = book;

        return result;
    }

    public static FlowPosition createAnchor(long volume, long chapter, long blockId) {
        return new FlowPosition(volume, chapter, blockId);
    }

    public static SelectionRange createAnchorRange(FlowPosition start, FlowPosition end) {
        return new SelectionRange(start, end);
    }

    /**
     * Writes the page's begin and end into the caller's two positions; a page must exist for that
     * chapter and page index.
     */
    public static void fillPagePositions(DkeBook book, long chapterIndex, long pageIndex, DkFlowPosition box0, DkFlowPosition box1) {
        assert box0 != null;
        assert box1 != null;
        DkePage page = book.getPageOfChapterEx(chapterIndex, pageIndex);
        assert page != null;
        page.getBeginPosition(box0);
        page.getEndPosition(box1);
    }

    /**
     * Tests whether box lies in the half-open range from box2 to box3, which must share a chapter;
     * the two chapter checks therefore require box to be in that chapter too.
     */
    public static boolean isPositionInRange(DkFlowPosition box, DkFlowPosition box2, DkFlowPosition box3) {
        assert box2.mChapterIndex == box3.mChapterIndex;
        if (box.mChapterIndex < box2.mChapterIndex) {
            return false;
        }
        if (box.mChapterIndex > box3.mChapterIndex) {
            return false;
        }
        // Within one paragraph only the atom bounds count: box2 atom 5 and box3 atom 9 accept
        // atoms 5 to 8.
        if (box2.mParaIndex == box3.mParaIndex) {
            if (box.mParaIndex != box2.mParaIndex) {
                return false;
            }
            if (box.mAtomIndex < box2.mAtomIndex) {
                return false;
            }
            if (box.mAtomIndex >= box3.mAtomIndex) {
                return false;
            }
        } else {
            // Across paragraphs, inner paragraphs match fully and the edge ones use atom bounds:
            // from para 2 atom 5 to para 4 atom 1, para 3 atom 0 is in, while para 2 atom 4 and
            // para 4 atom 1 are out.
            if (box.mParaIndex < box2.mParaIndex) {
                return false;
            }
            if (box.mParaIndex > box3.mParaIndex) {
                return false;
            }
            if (box.mParaIndex == box2.mParaIndex && box.mAtomIndex < box2.mAtomIndex) {
                return false;
            }
            if (box.mParaIndex == box3.mParaIndex && box.mAtomIndex >= box3.mAtomIndex) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only a valid book is closed and clears the global open flag; the fields are nulled either
     * way, so a second call does nothing more.
     */
    public static void closeBook(DocumentInfo info) {
        if (info.book != null && info.book.isValid()) {
            info.book.close();
            VersionInfo.setBookOpen(false);
        }
        info.book = null;
        info.pairs = null;
    }

    /**
     * Resolves a FlowPosition or a SelectionRange against the book; any other Position type is
     * ignored.
     */
    public static void applyAnchor(DkeBook book, Position anchor) {
        if (anchor instanceof FlowPosition) {
            FlowPosition fa = (FlowPosition) anchor;
            fa.resolve(book);
        } else if (anchor instanceof SelectionRange) {
            SelectionRange far = (SelectionRange) anchor;
            far.resolve(book);
        }
    }

    /**
     * Sorts the list in place and returns true if any annotation got a new value.
     */
    public static boolean relocateAnnotations(DkeBook book, List<Wrapper<SelectionRange>> annotations) {
        boolean modified = false;
        // Ranges that are neither before nor after each other compare equal, so the stable sort
        // keeps their relative order.
        Collections.sort(annotations, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                if (((SelectionRange) ((LabeledValue) lhs).getValue()).isBefore((Position) ((LabeledValue) rhs).getValue())) {
                    return -1;
                } else if (((SelectionRange) ((LabeledValue) lhs).getValue()).isAfter(((LabeledValue) rhs).getValue())) {
                    return 1;
                }
                return 0;
            }
        });

        for (int i = 0; i < annotations.size(); ++i) {
            // Fuzzy matching searches from the start of the annotation's chapter: the probe keeps
            // the stored chapter index and chapter id but uses paragraph and atom 0, offset -1 and
            // empty strings in the other two slots.
            LabeledValue w = (LabeledValue) annotations.get(i);
            // Entries failing isNotEnd or isFinite are skipped and leave modified unchanged.
            if (!((SelectionRange) w.getValue()).isNotEnd() || !((SelectionRange) w.getValue()).isFinite()) {
                continue;
            }

            //先按章内位置模糊匹配
            boolean local1
                = MarketUrls.fuzzyRelocate(book
                                               , new FlowPosition(((SelectionRange) w.getValue()).getStart2()
                    .getChapterIndex()
                                                  , 0
                                                  , 0
                                                  , ""
                                                  , ((SelectionRange) w.getValue()).getStart2()
                    .getExtra()
                                                  , -1
                                                  , ""
                                )
                        , w
                );

            //模糊匹配失败时按锚点重新定位
            boolean local2 = (!local1) && MarketUrls.relocateAnchor(book, w);

            if (local1) {
                ((SelectionRange) w.getValue()).getStart2();
            }

            // Non-short-circuit OR; local2 is already false whenever local1 is true.
            modified |= local1 | local2;

        }

        return modified;
    }

    /**
     * Succeeds only when the stored start has a revision, the book has one, and the book's
     * revision compares greater by String.compareTo; otherwise the stored range is kept.
     */
    static private boolean fuzzyRelocate(DkeBook book
                                           , FlowPosition anchor
                                           , LabeledValue w
    ) {
        {
            //没有版本标记则跳过匹配
            if (null == ((SelectionRange) w.getValue()).getStart2()
                .getLabel()) {
                return false;
            }
            if (null == book.getBookRevision()) {
                return false;
            }
            //书的版本号不高于记录的版本号时不需要重新定位
            if (book.getBookRevision()
                .compareTo(((SelectionRange) w.getValue()).getStart2()
                               .getLabel()) <= 0) {
                return false;
            }
        }

        //文本信息必须达到一定长度
        if (TextUtils.isEmpty(w.getLabel())) {
            return false;
        }
        // Wide-script labels need at least 40 characters and others at least 10, so a 12-letter
        // Latin label qualifies while a 12-character wide-script one does not.
        if (TextScript.isWideScript(w.getLabel())) {
            if (w.getLabel()
                .length() < 40)
            {
                return false;
            }
        } else {
            if (w.getLabel()
                .length() < 10)
            {
                return false;
            }
        }

        //锚中的章 ID 优先，否则按章索引查找章 ID
        String chid
            = TextUtils.isEmpty(anchor.getExtra()) ? book.getChapterId(anchor.getChapterIndex()) : anchor.getExtra();
        // The chapter index is then taken from chid, so the probe points at where that chapter
        // sits in this revision.
        DkFlowPosition box = anchor.toFlowPosition(book);
        box.mChapterIndex = book.getChapterIndex(chid);
        //首先使用位置匹配
        DkeFuzzyMatchResult r = book.fuzzyMatch(chid, box, w.getLabel());
        // A null result ends the attempt; an empty one may still get the retry below.
        if (null == r) {
            return false;
        }

        //匹配失败且位置不在章首时，从章首重新匹配一次
        if (r.isEmpty() && ((box.mParaIndex != 0) || (box.mAtomIndex != 0))) {
            box.mParaIndex = 0;
            box.mAtomIndex = 0;
            r = book.fuzzyMatch(chid, box, w.getLabel());
        }

        if (r.isEmpty()) {
            return false;
        }

        // Both ends are stamped with the current book revision, their chapter ids and the current
        // kernel version, so a later pass finds no newer revision and no other kernel version and
        // skips both relocation paths.
        SelectionRange updated
            = new SelectionRange(new FlowPosition(r.mStartPos.mChapterIndex
                                              , r.mStartPos.mParaIndex
                                              , r.mStartPos.mAtomIndex
                                              , book.getBookRevision()
                                              , book.getChapterId(r.mStartPos.mChapterIndex)
                                              , r.mStartOffset
                                              , BookKernel.getInstance()
                .getKernelVersion2()
            )

            , new FlowPosition(r.mEndPos.mChapterIndex
                              , r.mEndPos.mParaIndex
                              , r.mEndPos.mAtomIndex
                              , book.getBookRevision()
                              , book.getChapterId(r.mEndPos.mChapterIndex)
                              , r.mEndOffset
                              , BookKernel.getInstance()
                .getKernelVersion2()
            )
        );

        // The label is replaced with the text now in the matched range, so later matches use the
        // current text.
        String text = book.getChapterTextOfRange(updated.getStart2()
                                                  .toFlowPosition(book), updated.getEnd2()
            .toFlowPosition(book));

        w.setValue(updated);
        w.setLabel(text);

        return true;
    }

    /**
     * Two independent steps build the new range: a newer book revision remaps chapters by id, and
     * a different kernel version re-resolves the positions; returns false when neither applies.
     */
    static private boolean relocateAnchor(DkeBook book, LabeledValue w) {
        //书版本更新时，按章 ID 重新计算章索引
        SelectionRange iniatilized = null;
        if (((SelectionRange) w.getValue()).getStart2()
            .getLabel() != null && book.getBookRevision() != null && book.getBookRevision()
            .compareTo(((SelectionRange) w.getValue()).getStart2()
                           .getLabel( )) > 0) {
            // A negative lookup result keeps the stored chapter index for that end.
            long start_i = book.getChapterIndex(((SelectionRange) w.getValue()).getStart2()
                                                  .getExtra());
            long end_i = book.getChapterIndex(((SelectionRange) w.getValue()).getEnd2()
                                                  .getExtra());

            // Paragraph, atom, chapter id, offset and kernel stamp are copied; only the revision
            // is updated.
            iniatilized = new SelectionRange(new FlowPosition(start_i >= 0 ? start_i
                                                           : ((SelectionRange) w.getValue()).getStart2()
                                                               .getChapterIndex()
                                                        , ((SelectionRange) w.getValue()).getStart2()
                .getParaIndex()
                                                        , ((SelectionRange) w.getValue()).getStart2()
                .getAtomIndex()
                                                        , book.getBookRevision()
                                                        , ((SelectionRange) w.getValue()).getStart2()
                .getExtra()
                                                        , ((SelectionRange) w.getValue()).getStart2()
                .getOffset()
                                                        , ((SelectionRange) w.getValue()).getStart2()
                .getToken()
            )

            , new FlowPosition(end_i >= 0 ? end_i
                                           : ((SelectionRange) w.getValue()).getEnd2()
                                               .getChapterIndex()
                                , ((SelectionRange) w.getValue()).getEnd2()
                .getParaIndex()
                                , ((SelectionRange) w.getValue()).getEnd2()
                .getAtomIndex()
                                , book.getBookRevision()
                                , ((SelectionRange) w.getValue()).getEnd2()
                .getExtra()
                                , ((SelectionRange) w.getValue()).getEnd2()
                .getOffset()
                                , ((SelectionRange) w.getValue()).getEnd2()
                .getToken()
            )
            );
        }

        //内核版本不同时重新解析锚点
        if (!((SelectionRange) w.getValue()).getStart2()
            .getToken()
            .equals(BookKernel.getInstance()
                        .getKernelVersion2())) {
            // When no remap happened, the stored fields are copied into new positions so
            // applyAnchor acts on those rather than on the stored range.
            if (iniatilized == null) {
                SelectionRange item = new SelectionRange(new FlowPosition(((SelectionRange) w.getValue()).getStart2()
                                                                      .getChapterIndex()
                                                                  , ((SelectionRange) w.getValue()).getStart2()
                                                                      .getParaIndex()
                                                                  , ((SelectionRange) w.getValue()).getStart2()
                                                                      .getAtomIndex()
                                                                  , ((SelectionRange) w.getValue()).getStart2()
                                                                      .getLabel()
                                                                  , ((SelectionRange) w.getValue()).getStart2()
                                                                      .getExtra()
                                                                  , ((SelectionRange) w.getValue()).getStart2()
                                                                      .getOffset()
                                                                  , ((SelectionRange) w.getValue()).getStart2()
                                                                      .getToken()
                )
                        , new FlowPosition(((SelectionRange) w.getValue()).getEnd2()
                                                                      .getChapterIndex()
                                                                  , ((SelectionRange) w.getValue()).getEnd2()
                                                                      .getParaIndex()
                                                                  , ((SelectionRange) w.getValue()).getEnd2()
                                                                      .getAtomIndex()
                                                                  , ((SelectionRange) w.getValue()).getEnd2()
                                                                      .getLabel()
                                                                  , ((SelectionRange) w.getValue()).getEnd2()
                                                                      .getExtra()
                                                                  , ((SelectionRange) w.getValue()).getEnd2()
                                                                      .getOffset()
                                                                  , ((SelectionRange) w.getValue()).getEnd2()
                                                                      .getToken()
                )
                );
                iniatilized = item;
            }
            // Resolves either the remapped copy or the plain copy against this book.
            MarketUrls.applyAnchor(book, iniatilized);
        }

        SelectionRange updated = iniatilized;
        if (null == updated) {
            return false;
        }

        // The stored value is swapped for the new range only at the end.
        w.setValue(updated);
        return true;
    }

    /**
     * Lays entries out as key then value: two entries give [position0, height0, position1,
     * height1], and an empty list gives an empty array.
     */
    public static String[] flattenPairs(final PairList book) {
        //按 key, value 的方式展开
        String[] result = new String[2 * book.size()];
        for (int i = 0; i < book.size(); ++i) {
            PairItem item = book.getEntry(i);

            result[2 * i] = item.getPosition();
            result[2 * i + 1] = item.getHeight();
        }
        return result;
    }

}
