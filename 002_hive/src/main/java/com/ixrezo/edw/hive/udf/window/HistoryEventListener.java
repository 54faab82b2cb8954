/*
 * Callbacks through which a TimeBasedHistory reports added, evicted and cleared values.
 */
package com.ixrezo.edw.hive.udf.window;

public interface HistoryEventListener<V> {
    void onAddValue(V value);
    void onRemoveValue(V value);
    void onClear();
}
