/*
 * Subclass of BookContext that adds no members of its own.
 */
package app.pdf.render.pagepair;

import app.pdf.layout.page.BookContext;

public class TxtKernelImpl extends BookContext {

}
