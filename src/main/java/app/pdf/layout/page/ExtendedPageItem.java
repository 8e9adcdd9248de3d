/*
 * Marker interface extending PageItem with no added methods.
 */
package app.pdf.layout.page;

public interface ExtendedPageItem extends PageItem {

}
