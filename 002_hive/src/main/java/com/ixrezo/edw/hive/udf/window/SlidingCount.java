/*
 * Hive UDF returning the number of rows in a partition's current time window, including the
 * current row. It takes no value argument, so the timestamp is argument 0. Its result is a counter
 * kept in step with the history's add, evict and clear events.
 */
package com.ixrezo.edw.hive.udf.window;

import org.apache.hadoop.hive.ql.exec.Description;

@Description(name = "EXP_SLIDING_COUNT",
        value = "_FUNC_(timestamp, window size, time unit, part1, ...) - Returns count for the window of given size over the partition (part1, ...)",
        extended = "UDF EXP_SLIDING_COUNT assumes that the input rows are already ordered by timestamp. Example: calculate count for the same names within a 10 days' window\n"
                + "   select id, name, create_time, " +
                "EXP_SLIDING_COUNT(create_time, 10, 'days', name)\n"
                + "   from ( select * from source_table distribute by name sort by name, create_time ) sp\n")
public class SlidingCount extends GenericUDFSlidingTimeWindow<Object> {

    /**
     * Tracks window.size(), because each add and each eviction moves it by one and clear resets
     * it.
     */
    private long count = 0;

    @Override
    protected Object processWindow() {
        return count;
    }

    @Override
    protected String getFuncName() {
        return "EXP_SLIDING_COUNT";
    }

    @Override
    protected int getNumberOfValues() {
        return 0;
    }

    @Override
    public void onAddValue(Object value) {
        count++;
    }

    @Override
    public void onRemoveValue(Object value) {
        count--;
    }

    @Override
    public void onClear() {
        count = 0;
    }

}
