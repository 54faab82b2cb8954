/*
 * Holds timestamped values in arrival order and evicts those older than a fixed length whenever a
 * new one is added. Each add, eviction and clear is reported to a single registered listener,
 * which lets callers keep running aggregates without scanning the list.
 */
package com.ixrezo.edw.hive.udf.window;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Sliding window vs time history
 */
public class TimeBasedHistory<V> {
    private final LinkedList<DataPoint<V>> window = new LinkedList<DataPoint<V>>();
    /**
     * Window length in the same units as the timestamps passed to add, which are milliseconds in
     * GenericUDFSlidingTimeWindow.
     */
    private final long historyLength;
    /**
     * Holds a single listener: registering again replaces it, and while it is null, events are
     * dropped.
     */
    private HistoryEventListener<V> eventListener;

    public TimeBasedHistory(long historyLength) {
        this.historyLength = historyLength;
    }

    public void clear() {
        window.clear();
        notifyOnClear();

    }

    public int size() {
        return window.size();
    }

    public void add(long current, V value) {

        DataPoint<V> dp = new DataPoint<V>(current, value);
        window.add(dp);
        // The listener hears about the new value before any evictions that this add causes.
        notifyOnAdd(value);

        // Clean up the window
        Iterator<DataPoint<V>> iterator = window.iterator();
        // Scans from the oldest point and stops at the first recent one, so timestamps must be
        // added in nondecreasing order; with length 10, adding at 12 drops a point at 0 (12 ≥ 10)
        // and stops at one at 5 (7 < 10), and the new point itself goes only when the length is
        // zero or less.
        while (iterator.hasNext()) {
            DataPoint<V> next = iterator.next();
            if ((current - next.getTime()) >= historyLength) {
                iterator.remove();
                notifyOnRemove(next.getValue());
            }
            else {
                break;
            }
        }
    }

    /**
     * Iterates the backing list from oldest to newest point.
     */
    public Iterator<DataPoint<V>> getIterator() {
        return window.iterator();
    }

    public void registerEventListener(HistoryEventListener<V> eventListener) {
        this.eventListener = eventListener;
    }

    private void notifyOnClear() {
        if (eventListener != null) {
            eventListener.onClear();
        }
    }

    private void notifyOnAdd(V value) {
        if (eventListener != null) {
            eventListener.onAddValue(value);
        }
    }

    private void notifyOnRemove(V value) {
        if (eventListener != null) {
            eventListener.onRemoveValue(value);
        }
    }
}
