/*
 * Represents a place in a reflowable book as chapter, paragraph and atom indices, carrying along a
 * label, extra text, an offset and a kernel version token. Positions are ordered lexicographically
 * by the three indices, turned to and from JSON objects, and can be re-anchored against a DkeBook.
 * resolve uses the stored offset to ask the book for a flow position, overwrites the indices with
 * it, then stamps the current kernel version token and a flag so later calls return early. The
 * owning Engine is held only weakly.
 */
package app.document.view.spread;

import com.duokan.kernel.DkFlowPosition;
import com.duokan.kernel.epublib.DkeBook;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import app.pdf.layout.page.PdfContainer;
import app.pdf.layout.page.Position;
import app.pdf.layout.page.Span;
import app.reader.core.util.Strings;

public class FlowPosition extends PdfContainer {
	
	/**
	 * These three indices alone decide equality and ordering.
	 */
	private long chapterIndex;
	private long paraIndex;
	private long atomIndex;
	private String label;
	private String extra;
	private long offset;
	private String token;
	
	/**
	 * Set once resolve succeeds; from then on resolve always returns false.
	 */
	private boolean resolved = false;
	protected long sequence = -1L;
	/**
	 * Weak, so a position does not keep its Engine alive; getOwner yields null if setOwner was
	 * never called or the Engine has been collected.
	 */
	private WeakReference<Engine> owner = null;
	
	protected FlowPosition(long chapterIndex, long paraIndex, long atomIndex) {
		// Defaults to empty label, extra and token and an offset of -1, so isFinite is false and
		// resolve does nothing.
		this(chapterIndex, paraIndex, atomIndex, "", "", -1, ""); 
	}
	
	protected FlowPosition(long chapterIndex, long paraIndex, long atomIndex, String label, String extra, long offset, String token) {
		this.chapterIndex = chapterIndex;
		this.paraIndex = paraIndex;
		this.atomIndex = atomIndex;
		this.label = label;
		this.extra = extra;
		this.offset = offset;
		this.token = token;
	}
	
	@Override
	public boolean isFinite() {
		// Any negative offset, as the three-index constructor sets, makes the position
		// unresolvable.
		return offset >= 0;
	}
	
	@Override
	public boolean isUnbounded() {
	    return true;
	}
	
	@Override
	public boolean isEnd() {
		return false;
	}
	
	@Override
	public boolean isStart() {
		return true;
	}
	
	@Override
	public boolean isAt(long frame) {
		return true;
	}
	
	@Override
	public boolean isBefore(Position that) {
		// Compares by chapter, then paragraph, then atom: (2,5,0) is before (2,6,0) and (3,0,0),
		// but not before itself. A Span is compared by its start, and any other Position type
		// gives false.
		if (that instanceof Span) {
			return isBefore(((Span)that).getStart());
		} else if (that instanceof FlowPosition) {
			FlowPosition position = (FlowPosition)that;
			if (chapterIndex < position.chapterIndex){
				return true;
			} else if (chapterIndex == position.chapterIndex && paraIndex < position.paraIndex) {
				return true;
			} else if (chapterIndex == position.chapterIndex && paraIndex == position.paraIndex && atomIndex < position.atomIndex){
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public boolean isAfter(Position that) {
		// A Span is compared by its end using isAfterOrEqual. Any other argument must be a
		// FlowPosition, since it is cast without a check.
		if (that instanceof Span) {
			return isAfterOrEqual(((Span)that).getEnd());
		} else {
			FlowPosition position = (FlowPosition)that;
			if (chapterIndex > position.chapterIndex){
				return true;
			} else if (chapterIndex == position.chapterIndex && paraIndex > position.paraIndex){
				 return true;
			} else if (chapterIndex == position.chapterIndex && paraIndex == position.paraIndex && atomIndex > position.atomIndex){
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FlowPosition))
			return false;

		FlowPosition that = (FlowPosition)o;
		return this.chapterIndex == that.chapterIndex && this.paraIndex == that.paraIndex && this.atomIndex == that.atomIndex;
	}
	
	public static FlowPosition fromJson(JSONObject object) {
		// Missing indices default to 0 and a missing offset to -1, which leaves the result
		// unresolvable. The string fields fall back to optString's empty default. Returns null
		// only if reading throws.
		try {
			long chapterIndex = object.optLong(Strings.lookup(""), 0);
			long paraIndex = object.optLong(Strings.lookup(""), 0);
			long atomIndex = object.optLong(Strings.lookup(""), 0);
			String label = object.optString(Strings.lookup(""));
			String extra = object.optString(Strings.lookup(""));
			long offset = object.optLong(Strings.lookup(""), -1);
			String token = object.optString(Strings.lookup(""));
			return new FlowPosition(chapterIndex, paraIndex, atomIndex, label, extra, offset, token);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	public JSONObject getDestination() {		
		JSONObject object = new JSONObject();
		// Writes the seven fields through their getters under keys from Strings.lookup. If a put
		// throws, the exception is printed and the object built so far is returned.
		try {
			object.put(Strings.lookup(""), getChapterIndex());
			object.put(Strings.lookup(""), getParaIndex());
			object.put(Strings.lookup(""), getAtomIndex());
			object.put(Strings.lookup(""), getLabel());
			object.put(Strings.lookup(""), getExtra());
			object.put(Strings.lookup(""), getOffset());
			object.put(Strings.lookup(""), getToken());
		} catch(Exception exception) {
			assert(false);
			exception.printStackTrace();
		}
		
		return object;
	}
	
	/**
	 * Returns true only when it actually rewrote the indices.
	 */
	protected boolean resolve(DkeBook book) {
		
		if (resolved) {
			return false;
		}
		
		if (!isNotEnd()) {
			return false;
		}
		
		if (!isFinite()) {
			return false;
		}
		
		// A token equal to the current kernel version means the indices already came from this
		// kernel, so there is nothing to redo.
		if (token.equals(BookKernel.getInstance().getKernelVersion2())) {
			return false;
		}
		
		// A chapter whose offset range start is not below its end has nothing to search.
		long[] offsetRange = book.getChapterOffsetRange(chapterIndex);
		if (offsetRange[0] >= offsetRange[1]) {
			return false;
		}
		
		// Searches from the stored offset to the chapter's end and normally takes the start of the
		// returned range as the new anchor.
		DkFlowPosition[] positionRange = book.getFlowPositionRange(chapterIndex, offset, chapterIndex, offsetRange[1]);
		// An all-zero pair of positions is treated as no match. The search is then repeated from
		// offset 0 up to the stored offset, and the end of that range is used instead.
		if (positionRange[0].mChapterIndex == 0 && positionRange[0].mParaIndex == 0 && positionRange[0].mAtomIndex == 0&&
				positionRange[1].mChapterIndex == 0 && positionRange[1].mParaIndex == 0 && positionRange[1].mAtomIndex == 0) {
			// search again.
			positionRange = book.getFlowPositionRange(chapterIndex, 0, chapterIndex, offset);
			chapterIndex = positionRange[1].mChapterIndex;
			paraIndex = positionRange[1].mParaIndex;
			atomIndex = positionRange[1].mAtomIndex;
		} else {
			chapterIndex = positionRange[0].mChapterIndex;
			paraIndex = positionRange[0].mParaIndex;
			atomIndex = positionRange[0].mAtomIndex;
		}
		
		// Stamping the token and the flag makes every later call return at the first checks.
		token = BookKernel.getInstance().getKernelVersion2();
		resolved = true;
		
		return true;
	}
	
	public long getChapterIndex() {
		return chapterIndex;
	}

	public long getParaIndex() {
		return paraIndex;
	}

	public long getAtomIndex() {
		return atomIndex;
	}

	public String getLabel() {
		return label;
	}

	public String getExtra() {
		return extra;
	}

	public long getOffset() {
		return offset;
	}

	public String getToken() {
		return token;
	}

	Engine getOwner() {
		return owner == null ? null : owner.get();
	}

	void setOwner(Engine owner) {
		this.owner = new WeakReference<Engine>(owner);
	}

	@Override
	public String toString() {
		return getDestination().toString();
	}
	
	/**
	 * Builds a kernel position from the three indices alone.
	 */
	protected DkFlowPosition toFlowPosition(DkeBook book) {
		return new DkFlowPosition(chapterIndex, paraIndex, atomIndex);
	}
}
