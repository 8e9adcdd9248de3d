/*
 * A page flow that adds nothing to its parent class.
 */
package app.document.view.spread;

import app.reader.core.layout.document.PageFlow;

public class DefaultPageFlow extends PageFlow {
}
