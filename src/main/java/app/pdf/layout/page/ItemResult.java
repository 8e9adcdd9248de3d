/*
 * Three flags that tell whether a result is at the start or the end.
 */
package app.pdf.layout.page;

public interface ItemResult {

    boolean isStart();

    boolean isNotEnd();

    boolean isEnd();
}
