/*
 * Hive UDF returning the sum of the value argument over a partition's current time window. A
 * running total rises as points enter the history and falls as they are evicted, so the window is
 * never rescanned.
 */
package com.ixrezo.edw.hive.udf.window;

import org.apache.hadoop.hive.ql.exec.Description;

@Description(name = "EXP_SLIDING_SUM",
        value = "_FUNC_(value, timestamp, window size, time unit, part1, ...) - Returns count for the window of given size over the partition (part1, ...)",
        extended =
                "UDF EXP_SLIDING_SUM assumes that the input rows are already ordered by timestamp. Example: calculate sum of points for the same names within a 10 days' window\n"
                        + "   select id, name, create_time, EXP_SLIDING_SUM(points,create_time, 10, 'days', name)\n"
                        + "   from ( select * from source_table distribute by name sort by name, create_time ) sp\n")
public class SlidingSum extends GenericUDFSlidingTimeWindow<Long> {

    /**
     * For example, points 3 and 5 give 8, and when the 3 leaves the window the total becomes 5.
     */
    private long sum;

    @Override
    protected Object processWindow() {
        return sum;
    }

    @Override
    protected String getFuncName() {
        return "EXP_SLIDING_SUM";
    }

    @Override
    protected int getNumberOfValues() {
        return 1;
    }

    @Override
    public void onAddValue(Long value) {
        // Null values are skipped on both add and remove, so they contribute zero and the total
        // stays balanced.
        if (value != null ) {
            sum += value;
        }
    }

    @Override
    public void onRemoveValue(Long value) {
        if (value != null ) {
            sum -= value;
        }
    }

    @Override
    public void onClear() {
        sum = 0;
    }
}
