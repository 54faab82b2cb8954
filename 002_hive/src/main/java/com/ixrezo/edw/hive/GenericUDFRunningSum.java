/*
 * Implements EXP_RUNNING_SUM, a running total of the value within each partition of already
 * ordered rows. initialize lets GenericUDFAnalyticFuction set up the value and keys, and during
 * that call getStrategy picks a RunningSumStrategy subclass from the value's primitive category.
 * Each inner class only supplies how two Writables of its type are added; reset and accept come
 * from RunningSumStrategy.
 */
package com.ixrezo.edw.hive;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.serde2.io.DoubleWritable;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;

@Description(name = "EXP_RUNNING_SUM",
        value = "_FUNC_(value_expr, part1, part2, ...) - Returns the running sum/total value of the partition (part1, part2, ...)",
        extended = "UDF EXP_RUNNING_SUM assumes that the input rows are already ordered. It still works if the partition expressions"
                +" are not in order-by clause, but the result might be weird.\n\n"
        + "Example:\n   select ID, NAME, GENDER, POINTS, exp_running_sum(POINTS, GENDER)\n"
        + "   from ( select ID, NAME, GENDER, POINTS from PLAYERS order by GENDER, POINTS ) sp\n"
)

public class GenericUDFRunningSum extends GenericUDFAnalyticFuction {
    @Override
    public ObjectInspector initialize(ObjectInspector[] argOIs) throws UDFArgumentException {
        // getStrategy runs inside this call, so an unsupported primitive type fails here with
        // IllegalArgumentException.
        ObjectInspector outputOI = super.initialize(argOIs);
        ObjectInspector valueOI = getValueOI();
        if(valueOI.getCategory() != ObjectInspector.Category.PRIMITIVE) {
            throw new UDFArgumentException("Non primitive type is used for running sum.");
        }
        return outputOI;
    }

    @Override
    protected Strategy getStrategy() {
        PrimitiveObjectInspector.PrimitiveCategory primitiveCategory = ((PrimitiveObjectInspector) getValueOI()).getPrimitiveCategory();
        // Only INT, LONG, FLOAT and DOUBLE are summed; other categories such as SHORT, DECIMAL or
        // STRING are refused.
        switch(primitiveCategory) {
            case INT:
                return new IntRunningSumStrategy();
            case LONG:
                return new LongRunningSumStrategy();
            case FLOAT:
                return new FloatRunningSumStrategy();
            case DOUBLE:
                return new DoubleRunningSumStrategy();
            default:
                throw new IllegalArgumentException("Unknown type for running sum:" + primitiveCategory);
        }
    }

    @Override
    protected String getFuncName() {
        return "EXP_RUNNING_SUM";
    }


    private class IntRunningSumStrategy extends RunningSumStrategy<IntWritable> {

        @Override
        protected IntWritable sum(IntWritable arg1, IntWritable arg2) {
            // Plain int addition wraps on overflow, e.g. 2147483647 + 1 gives -2147483648.
            arg1.set(arg1.get() + arg2.get());
            return arg1;
        }
    }

    private class LongRunningSumStrategy extends RunningSumStrategy<LongWritable> {

        @Override
        protected LongWritable sum(LongWritable arg1, LongWritable arg2) {
            // Long addition wraps past Long.MAX_VALUE the same way.
            arg1.set(arg1.get() + arg2.get());
            return arg1;
        }
    }

    private class FloatRunningSumStrategy extends RunningSumStrategy<FloatWritable> {

        @Override
        protected FloatWritable sum(FloatWritable arg1, FloatWritable arg2) {
            // Float addition rounds on large totals, e.g. 16777216f + 1f stays 16777216f.
            arg1.set(arg1.get() + arg2.get());
            return arg1;
        }
    }

    private class DoubleRunningSumStrategy extends RunningSumStrategy<DoubleWritable> {
        @Override
        protected DoubleWritable sum(DoubleWritable arg1, DoubleWritable arg2) {
            // Same in-place pattern, using Hive's serde2 DoubleWritable.
            arg1.set(arg1.get() + arg2.get());
            return arg1;
        }

    }
}
