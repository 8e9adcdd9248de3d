/*
 * Declares three no-argument methods that each return a String.
 */
package app.document.view.spread;

public interface LocatedResource {
    String isStart();
    String isNotEnd();
    String isEnd();
}
