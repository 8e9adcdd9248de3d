package app.document.view.spread;

import com.duokan.kernel.DkStream;
import com.duokan.kernel.epublib.DkeAudioText;

import app.reader.core.layout.document.AudioSegmentBase;
import app.pdf.layout.page.DocumentInputStream;
import app.pdf.layout.page.Range;

/**
 * 音频
 */
class AudioSegment extends AudioSegmentBase {
	final PageDrawableBase outer;

	private final DkeAudioText audioInfo;
    private final FlowRange range;

    public AudioSegment(final PageDrawableBase outerObj, DkeAudioText audioText) {
        super();
		this.outer = outerObj;
        this.audioInfo = audioText;

        this.range = BookHelper.createAnchorRange(
                BookHelper.createAnchor(audioInfo.mStartPos.mChapterIndex, audioInfo.mStartPos.mParaIndex, audioInfo.mStartPos.mAtomIndex),
                BookHelper.createAnchor(audioInfo.mEndPos.mChapterIndex, audioInfo.mEndPos.mParaIndex, audioInfo.mEndPos.mAtomIndex)
        );
    }


    @Override
    public Range getPosition() {
        return range;
    }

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
