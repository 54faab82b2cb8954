/*
 * Implements EXP_RUNNING_SUM_LIMIT, called as (value, limit, part1, ...), on top of
 * GenericUDFAnalyticExtFunction. The limit is the extra argument, handed to the strategy's reset
 * on the first row of each partition, and every row's value then goes to accept. getStrategy picks
 * a RunningSumLimitStrategy subclass from the value's primitive category. Each subclass only
 * supplies addition, a fresh zero and zeroing in place, while the use of the limit lives in
 * RunningSumLimitStrategy.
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

@Description(name = "EXP_RUNNING_SUM_LIMIT",
        value = "_FUNC_(value_expr, limit, part1, part2, ...) - Returns the running sum/total value of the partition (part1, part2, ...) limited by integer value of last processed rows",
        extended = "UDF EXP_RUNNING_SUM_LIMIT assumes that the input rows are already ordered. It still works if the partition expressions"
                +" are not in order-by clause, but the result might be weird.\n\n"
        + "Example:\n   select ID, NAME, GENDER, POINTS, exp_running_sum_limit(POINTS, 4, GENDER)\n"
        + "   from ( select ID, NAME, GENDER, POINTS from PLAYERS order by GENDER, POINTS ) sp\n"
)

public class GenericUDFRunningSumLimit extends GenericUDFAnalyticExtFunction {
    @Override
    public ObjectInspector initialize(ObjectInspector[] argOIs) throws UDFArgumentException {
        // getStrategy runs inside this call, reading the protected valueOI the base sets just
        // before it, so unsupported primitive types fail here.
        ObjectInspector outputOI = super.initialize(argOIs);
        if(valueOI.getCategory() != ObjectInspector.Category.PRIMITIVE) {
            throw new UDFArgumentException("Non primitive type is used for running sum limit.");
        }
        return outputOI;
    }

    @Override
    protected Strategy getStrategy() {
        PrimitiveObjectInspector.PrimitiveCategory primitiveCategory = ((PrimitiveObjectInspector) valueOI).getPrimitiveCategory();
        // INT, LONG, FLOAT and DOUBLE only; for example a BIGINT column maps to LONG, while a
        // SMALLINT column is refused.
        switch(primitiveCategory) {
            case INT:
                return new IntRunningSumLimitStrategy();
            case LONG:
                return new LongRunningSumLimitStrategy();
            case FLOAT:
                return new FloatRunningSumLimitStrategy();
            case DOUBLE:
                return new DoubleRunningSumLimitStrategy();
            default:
                throw new IllegalArgumentException("Unknown type for running sum:" + primitiveCategory);
        }
    }

    @Override
    protected String getFuncName() {
        return "EXP_RUNNING_SUM_LIMIT";
    }


    private class IntRunningSumLimitStrategy extends RunningSumLimitStrategy<IntWritable> {

        @Override
        protected IntWritable sum(IntWritable arg1, IntWritable arg2) {
            // Adds arg2 into arg1 in place and returns arg1, so the accumulator object is reused
            // rather than reallocated; int addition wraps on overflow.
            arg1.set(arg1.get() + arg2.get());
            return arg1;
        }

        @Override
        protected IntWritable initSum() {
            // Returns a new zero on each call, so each accumulator is a separate object.
            return new IntWritable(0);
        }

        @Override
        protected void resetSum(IntWritable value) {
            // Zeroes an existing accumulator in place; a null accumulator is left as is and
            // nothing is allocated.
            if(value == null)
                return;
            value.set(0);
        }
    }

    private class LongRunningSumLimitStrategy extends RunningSumLimitStrategy<LongWritable> {

        @Override
        protected LongWritable sum(LongWritable arg1, LongWritable arg2) {
            // Same in-place addition for longs, wrapping past Long.MAX_VALUE.
            arg1.set(arg1.get() + arg2.get());
            return arg1;
        }

        @Override
        protected LongWritable initSum() {
            return new LongWritable(0L);
        }

        @Override
        protected void resetSum(LongWritable value) {
            if(value == null)
                return;
            value.set(0L);
        }
    }

    private class FloatRunningSumLimitStrategy extends RunningSumLimitStrategy<FloatWritable> {

        @Override
        protected FloatWritable sum(FloatWritable arg1, FloatWritable arg2) {
            // Float addition rounds, e.g. 16777216f + 1f stays 16777216f, so long float sums
            // drift.
            arg1.set(arg1.get() + arg2.get());
            return arg1;
        }

        @Override
        protected FloatWritable initSum() {
            return new FloatWritable(0.0f);
        }

        @Override
        protected void resetSum(FloatWritable value) {
            if(value == null)
                return;
            value.set(0.0f);
        }
    }

    private class DoubleRunningSumLimitStrategy extends RunningSumLimitStrategy<DoubleWritable> {
        @Override
        protected DoubleWritable sum(DoubleWritable arg1, DoubleWritable arg2) {
            // Double addition, done in place on Hive's DoubleWritable.
            arg1.set(arg1.get() + arg2.get());
            return arg1;
        }

        @Override
        protected DoubleWritable initSum() {
            // Zero of Hive's DoubleWritable type, matching what sum expects.
            return new DoubleWritable(0.0d);
        }

        @Override
        protected void resetSum(DoubleWritable value) {
            if(value == null)
                return;
            value.set(0.0d);
        }
    }
}
