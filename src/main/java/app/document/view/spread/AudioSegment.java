/*
 * Wraps one audio clip from the EPUB kernel as a page marker. The constructor turns the clip's
 * start and end kernel positions into a SelectionRange once, and the getters then answer from that
 * range and the clip record. getStyle opens the clip's media through the book the outer page
 * currently shows, looking it up in the chapter where the range starts.
 */
package app.document.view.spread;

import com.duokan.kernel.DkStream;
import com.duokan.kernel.epublib.DkeAudioText;

import app.pdf.layout.page.DocumentInputStream;
import app.pdf.layout.page.PageMarker;
import app.pdf.layout.page.Range;

/**
 * 音频
 */
class AudioSegment extends PageMarker {
	final PageDrawableBase outer;

	private final DkeAudioText audioInfo;
    private final SelectionRange range;

    public AudioSegment(final PageDrawableBase outerObj, DkeAudioText audioText) {
        super();
		this.outer = outerObj;
        this.audioInfo = audioText;

        this.range = MarketUrls.createAnchorRange(
                MarketUrls.createAnchor(audioInfo.mStartPos.mChapterIndex, audioInfo.mStartPos.mParaIndex, audioInfo.mStartPos.mAtomIndex),
                MarketUrls.createAnchor(audioInfo.mEndPos.mChapterIndex, audioInfo.mEndPos.mParaIndex, audioInfo.mEndPos.mAtomIndex)
        );
    }


    @Override
    public Range getPosition() {
        return range;
    }

    /**
     * Width carries the clip's start time and height carries its end time, both read straight from
     * the kernel record.
     */
    @Override
    public float getWidth() {
        return this.audioInfo.mStartTime;
    }

    @Override
    public float getHeight() {
        return this.audioInfo.mEndTime;
    }

    @Override
    public String getLabel() {
        return this.audioInfo.mAudioUrl;
    }

    @Override
    public DocumentInputStream getStyle() {
		final BookModel book = outer.currentBook;
        final DkStream stream = book.getBook().getMediaStream(this.range.getStart2().getChapterIndex(), this.audioInfo.mAudioUrl);
        return stream == null ? null : new DocumentInputStream(book, stream);
    }
}
