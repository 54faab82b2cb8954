package com.ixrezo.edw.hive.udf.window;

/**
 * A value of a sliding window with its time in milliseconds.
 */
public class DataPoint<V> {
    /**
     * Both fields are set only in the constructor, so a point never changes after it is built.
     */
    private final long time;
    private final V value;

    public DataPoint(long time, V value) {
        this.time = time;
        this.value = value;
    }

    public long getTime() {
        return time;
    }

    public V getValue() {
        return value;
    }
}
