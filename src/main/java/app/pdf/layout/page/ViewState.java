/*
 * Render state for one layout: visibility flags, a progress value whose changes go to registered
 * observers, and a set of pending tokens. Every token added or removed also releases one permit on
 * a semaphore supplied by the creator, so a thread waiting on it wakes to look again. A volatile
 * field records which thread is working for this state now, and isRunningOn tests against it.
 */
package app.pdf.layout.page;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

public abstract class ViewState {

    public boolean visible = true;
    public boolean dirty = false;
    public boolean active = false;

    protected final PageDescriptor layout;
    /**
     * Supplied by the creator; addToken and removeToken each release one permit.
     */
    protected final Semaphore permits;
    protected BookContext source = null;

    /**
     * Stays -1 until the first setValue with a different value.
     */
    private long lastValue = -1;
    private LinkedList<RenderProgressListener> observers = new LinkedList<RenderProgressListener>();
    /**
     * Volatile, so isRunningOn on any thread sees the latest setRunningThread.
     */
    private volatile Thread runningThread = null;
    private final ConcurrentLinkedQueue<Object> tokens = new ConcurrentLinkedQueue<Object>();

    public ViewState(BookContext r, PageDescriptor l, Semaphore p) {
        source = r;
        layout = l;
        permits = p;
    }

    public void addObserver(RenderProgressListener o) {
        assert o != null;
        synchronized (observers) {
            observers.add(o);
        }
    }

    public void removeObserver(RenderProgressListener o) {
        assert o != null;
        synchronized (observers) {
            observers.remove(o);
        }
    }

    public boolean isEmpty() {
        return tokens.isEmpty();
    }

    public long getValue() {
        return lastValue;
    }

    public void setValue(long value) {
        // Observers are told only when the value actually changes, receiving the old and the new
        // value under the observer list's lock.
        if (lastValue != value) {
            long old = lastValue;
            lastValue = value;
            synchronized (observers) {
                for (RenderProgressListener o : observers) {
                    o.onProgress(this, old, lastValue);
                }
            }
        }
    }

    public void addToken(Object t) {
        tokens.add(t);
        permits.release();
    }

    public void removeToken(Object t) {
        tokens.remove(t);
        // A permit is released even when the token was not in the set.
        permits.release();
    }

    public boolean containsToken(Object t) {
        return tokens.contains(t);
    }

    /** Marks the thread that works for this state now (null: none). */
    public void setRunningThread(Thread thread) {
        runningThread = thread;
    }

    public boolean isRunningOn(Thread thread) {
        // A null thread never matches, even while no thread is set.
        return thread != null && runningThread == thread;
    }

    public boolean isLayoutEnabled() {
        return layout.visible;
    }

    public abstract boolean isReady();
}
