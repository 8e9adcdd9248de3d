/*
 * A single-method callback for signalling that a task has finished.
 */
package callback;

public interface TaskCallback {
    void onComplete();
}
