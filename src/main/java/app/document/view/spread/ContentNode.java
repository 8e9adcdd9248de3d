/*
 * A public interface that adds no members of its own to PageStateListener.
 */
package app.document.view.spread;

import app.pdf.layout.page.PageStateListener;

public interface ContentNode extends PageStateListener{

}
