/*
 * Hive UDF returning how many distinct string values lie in a partition's current time window. It
 * keeps a count per value, raised by onAddValue and lowered by onRemoveValue as the history evicts
 * points, and reports the number of keys.
 */
package com.ixrezo.edw.hive.udf.window;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hive.ql.exec.Description;

@Description(name = "EXP_SLIDING_BIDIST_COUNT",
        value = "_FUNC_(value, timestamp, window size, time unit, part1, ...) - Returns count for the window of given size over the partition (part1, ...)",
        extended =
                "UDF EXP_SLIDING_BIDIST_COUNT assumes that the input rows are already ordered by timestamp. Example: distinct 'email' values for the same name within a 10 days' window\n"
                        + "   select id, name, email, create_time, " +
                        "EXP_SLIDING_BIDIST_COUNT(email,create_time, 10, 'days', name)\n"
                        + "   from ( select * from source_table distribute by name sort by name, create_time ) sp\n")
public class SlidingBiDistinctCount extends GenericUDFSlidingTimeWindow<String> {
    /**
     * A key exists only while its count is positive, so the map size is the distinct count; a
     * window a, b, a gives {a=2, b=1} and result 2, and evicting the first a leaves {a=1, b=1},
     * still 2.
     */
    private Map<String, LongValueHolder> map = new HashMap<String, LongValueHolder>();

    @Override
    protected Object processWindow() {
        return (long) map.size();
    }

    @Override
    protected String getFuncName() {
        return "EXP_SLIDING_BIDIST_COUNT";
    }

    @Override
    protected int getNumberOfValues() {
        return 1;
    }

    @Override
    public void onAddValue(String value) {
        LongValueHolder vh = map.get(value);
        if (vh == null) {
            vh = new LongValueHolder();
            map.put(value, vh);
        }
        vh.value++;
    }

    @Override
    public void onRemoveValue(String value) {
        LongValueHolder vh = map.get(value);
        vh.value--;
        // Dropping the entry at zero is what lowers the distinct count.
        if (vh.value <= 0) {
            map.remove(value);
        }
    }

    @Override
    public void onClear() {
        map.clear();
    }

    private final static class LongValueHolder {
        long value = 0;
    }
}
