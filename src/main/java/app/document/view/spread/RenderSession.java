/*
 * Runs one layout job for the page. The reader field is assigned after construction, and
 * findLayout relies on it being set. It resolves resource paths to layouts through the page's
 * listener and accepts only valid ones. It also exposes the per-thread highlight and bookmark
 * lists that BookCallback fills during kernel resource queries.
 */
package app.document.view.spread;

import java.util.List;
import java.util.concurrent.Semaphore;

import app.pdf.layout.page.ViewState;
import app.reader.util.thread.ThreadUtils;

class RenderSession extends Engine {
	BookModel reader = null;

    final PageDrawableBase outer;

	public RenderSession(final PageDrawableBase outerObj,
                         DefaultPageFlow defaultPageFlowObj, PositionIndexMap indexMap,
			Semaphore waitSem) {
        super(defaultPageFlowObj, indexMap, waitSem);
        this.outer = outerObj;
	}

	@Override
    public LayoutNode findLayout(String path, boolean isNight) {
		LayoutNode ret = null;
		
        if (outer.listener != null) {
            final ResourceInfo resInfo = new ResourceInfo(reader.getBook().getResource(path));
			
            final LayoutNode layout = outer.listener.getLayout(resInfo, isNight);
			if (layout != null && layout.isValid()) {
				ret = layout;
			}
		}
		
		return ret;
	}

	@Override
	public boolean isBlocked() {
        if (done) {
			return false;
		}
		
        synchronized (outer) {	
            if (!queued) {
				return false;
			}

			// The queue is walked in order. If a task ahead of this one runs on the current
			// thread, this session is blocked; reaching itself first, or finding no such task,
			// means it is not.
			final Thread t = ThreadUtils.getThread();
			for (ViewState task : outer.taskQueue) {
				if (task == this) {
					return false;
				}
				
				if (task.isRunningOn(t)) {
					return true;
				}
			}
			
			return false;
		}
	}

	@Override
	public BookModel getBookModel() {
		return this.reader;
	}

	@Override
	public void clearMarks() {
        outer.clearThreadMarks();
	}

	@Override
	public List<LayoutNode> getHighlights() {
        return outer.getThreadHighlights();
	}

	@Override
	public List<LayoutNode> getBookmarks() {
        return outer.getThreadBookmarks();
	}

}
