/*
 * A range between two FlowPosition endpoints, with JSON conversion, union, intersection and
 * resolution against a DkeBook. union and intersect cast their argument to SelectionRange and
 * build new ranges that reuse the existing endpoint objects. resolve hands the work to both
 * endpoints.
 */
package app.document.view.spread;

import com.duokan.kernel.epublib.DkeBook;

import org.json.JSONObject;

import app.pdf.layout.page.Anchor;
import app.pdf.layout.page.Range;
import app.reader.core.util.Strings;

public class SelectionRange extends Range {
    private final FlowPosition start;
    private final FlowPosition end;
    
	protected SelectionRange() {
		// Both endpoints are (0,0,0) with offset -1, so neither can be resolved.
		this(new FlowPosition(0, 0, 0), new FlowPosition(0, 0, 0));
	}
	
	protected SelectionRange(FlowPosition start, FlowPosition end) {
		this.start = start;
		this.end = end;
	}
	
	@Override
	public Range intersect(Range that) {
		return intersect(this, (SelectionRange)that);
	}

	@Override
	public boolean isEnd() {
		return false;
	}

	@Override
	public boolean isUnbounded() {
		return true;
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
	public Range union(Range that) {
		return union(this, (SelectionRange)that);
	}
	
	protected boolean resolve(DkeBook book) {
		if (!isNotEnd()) {
			return false;
		}
		
		if (!isFinite()) {
			return false;
		}
		
		// Both endpoints are always resolved, because the end's resolve call runs regardless of
		// the start's result; returns true if either one changed.
		boolean resolved = getStart2().resolve(book);
		resolved |= getEnd2().resolve(book);
		return resolved;
	}
	
	public static SelectionRange fromJson(JSONObject object) {
		try {
			// getJSONObject throws if a key is absent; the exception is then printed and null is
			// returned.
			FlowPosition start = FlowPosition.fromJson(object.getJSONObject(Strings.lookup("")));
			FlowPosition end = FlowPosition.fromJson(object.getJSONObject(Strings.lookup("")));
			return new SelectionRange(start, end);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	public JSONObject toJson() {		
		JSONObject object = new JSONObject();
		try {
			object.put(Strings.lookup(""), start.getDestination());
			object.put(Strings.lookup(""), end.getDestination());
		} catch(Exception exception) {
			assert(false);
			exception.printStackTrace();
		}
		
		return object;
	}
	
	protected static SelectionRange union(SelectionRange a, SelectionRange b) {
		// An inverted input counts as empty, and the other input is returned as it is. Otherwise
		// the earlier start and the later end are taken: (1,2,0)-(1,5,0) with (1,4,0)-(2,0,0)
		// gives (1,2,0)-(2,0,0). On ties, b's endpoint wins.
		if (a.isInverted()) {
			return b;
		}
		
		if (b.isInverted()) {
			return a;
		}
		
		FlowPosition start = a.getStart2().isBefore(b.getStart2()) ? a.getStart2() : b.getStart2();
		FlowPosition end = a.getEnd2().isAfter(b.getEnd2()) ? a.getEnd2() :  b.getEnd2();
		return new SelectionRange(start, end);
	}
	
	protected static SelectionRange intersect(SelectionRange a, SelectionRange b) {
		// If either input is inverted, that input is returned, with a checked first. Otherwise the
		// later start and the earlier end are taken: (1,2,0)-(1,5,0) with (1,4,0)-(2,0,0) gives
		// (1,4,0)-(1,5,0). Disjoint inputs yield a start after the end.
		if (a.isInverted() || b.isInverted()) {
			return a.isInverted() ? a : b;
		}
		
		FlowPosition start = a.getStart2().isBefore(b.getStart2()) ? b.getStart2() : a.getStart2();
		FlowPosition end = a.getEnd2().isBefore(b.getEnd2()) ? a.getEnd2() :  b.getEnd2();
		return new SelectionRange(start, end);
	}

	@Override
	public Anchor getStart() {
		return getStart2();
	}

	@Override
	public Anchor getEnd() {
		return getEnd2();
	}

	public FlowPosition getStart2() {
		return start;
	}

	public FlowPosition getEnd2() {
		return end;
	}
}
