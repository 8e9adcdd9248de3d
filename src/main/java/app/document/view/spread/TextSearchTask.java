/*
 * Finds up to count matches of the query, starting at the given anchor, and records each one as a
 * range plus a text snippet. Each kernel call asks for one match, and the next call resumes from
 * that match's end, so hits come in reading order. Results are published even when the search is
 * cut short; then the page is told and the book model is released.
 */
package app.document.view.spread;

import com.duokan.kernel.DkFindTextSnippet;
import com.duokan.kernel.DkFlowPosition;

import java.util.ArrayList;

import app.pdf.layout.page.Anchor;
import app.pdf.layout.page.MarkRecord;

class TextSearchTask extends AbstractRunnableTask {
    final PageDrawableBase outer;
    final int count;
    final Anchor start;
    final BookModel book;
	final String query;

	TextSearchTask(final PageDrawableBase outerObj,
                   String description, int limit, Anchor startAnchor, BookModel bookModel, String text) {
		super(description);
		this.outer = outerObj;
		this.count = limit;
		this.start = startAnchor;
		this.book = bookModel;
		this.query = text;
	}
	

	@Override
	public void run() {
		ArrayList<MarkRecord> marks = new ArrayList<MarkRecord>(count);
		
		// The start anchor must be a FlowPosition; any other Anchor fails this cast.
		DkFlowPosition searchPos = ((FlowPosition)start).toFlowPosition(book.getBook());
		
		for (int i = 0; i < count; ++i) {
			DkFlowPosition[] pos = book.getBook().findTextInBook(searchPos, query, 1);
			// 检测是否已被取消，以便及时中止搜索
			if (cancelled) break;
			assert(pos != null);
			
			// The kernel returns the match's start and end positions, and fewer than two means
			// there is no further match.
			if (pos.length < 2) break;
			
			searchPos = pos[1];

			MarkRecord mark = new MarkRecord();
			DkFlowPosition startPos = pos[0];
			DkFlowPosition endPos = pos[1];
			
			mark.range = new SelectionRange(new FlowPosition(startPos.mChapterIndex, startPos.mParaIndex, startPos.mAtomIndex),
					new FlowPosition(endPos.mChapterIndex, endPos.mParaIndex, endPos.mAtomIndex));
			
			DkFindTextSnippet snippet = book.getBook().getFindTextSnippet(pos[0], query, 50);
			mark.snippetText = snippet.mSnippetText;
			mark.matchStart = snippet.mMatchStartPos;
			mark.matchEnd = snippet.mMatchEndPos;
			
			marks.add(mark);
		}
		
		results = marks.toArray(new MarkRecord[0]);

		outer.onSearchCompleted(this);

		book.release();
	}
}
