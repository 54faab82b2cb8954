/*
 * Base for Hive UDFs that aggregate over a sliding time window of rows within a partition.
 * initialize fixes the argument layout, which is an optional value, then a timestamp, a constant
 * time limit, a constant unit, and the partition keys. It also converts the limit to milliseconds
 * and registers this object as the listener of a new TimeBasedHistory. Each evaluate call clears
 * the window when the partition keys change, adds the row's timestamp and value, and returns what
 * the subclass's processWindow derives from the state its listener callbacks keep. Rows must
 * arrive ordered by timestamp within a partition, since eviction stops at the first point still
 * inside the window.
 */
package com.ixrezo.edw.hive.udf.window;

import com.ixrezo.edw.hive.GenericUDFPartitionBase;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.WritableConstantIntObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.WritableConstantStringObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.WritableStringObjectInspector;
import org.apache.hadoop.io.IntWritable;

public abstract class GenericUDFSlidingTimeWindow<V> extends GenericUDFPartitionBase implements HistoryEventListener<V> {
    protected static final Log LOG = LogFactory.getLog(GenericUDFSlidingTimeWindow.class);


    /**
     * History of (timestamp, value) points whose add, evict and clear events drive the subclass
     * callbacks.
     */
    protected TimeBasedHistory window;

    /**
     * Positions depend on getNumberOfValues: with no value they are 0, 1, 2, 3, and with one value
     * 1, 2, 3, 4; partition keys start at keyIdx.
     */
    protected int timestampIdx;

    protected int timeLimitIdx;
    protected int timeUnitIdx;
    protected int keyIdx;

    private ObjectInspector valueOI;
    private ObjectInspector dateOI;
    protected Calendar calendar = Calendar.getInstance();
    /**
     * Logging threshold for window growth, multiplied by ten each time it is reached (10, 100,
     * 1000) and reset on every partition change.
     */
    private int maxWindowSize = 10;

    @Override
    public ObjectInspector initialize(ObjectInspector[] argOIs) throws UDFArgumentException {
        int idx = getNumberOfValues();
        maxWindowSize = 10;
        // The layout has room for at most one value argument.
        if (idx > 1) {
            throw new AssertionError("Only up to one data value is supported.");
        }
        if (idx == 1) {
            valueOI = argOIs[0];
        }

        timestampIdx = idx++;
        timeLimitIdx = idx++;
        timeUnitIdx = idx++;
        keyIdx = idx++;

        dateOI = argOIs[timestampIdx];
        initPartitionKeys(argOIs, keyIdx);

        // The window exists only after initialize, so evaluate depends on it having run; the
        // returned Java long inspector matches the long totals that processWindow produces.
        long timeLimit = getTimeLimit(argOIs[timeLimitIdx], argOIs[timeUnitIdx]);
        window = new TimeBasedHistory(timeLimit);
        window.registerEventListener(this);

        return PrimitiveObjectInspectorFactory.javaLongObjectInspector;
    }

    @Override
    public Object evaluate(GenericUDF.DeferredObject[] args) throws HiveException {
        if (args == null || args.length == 0) {
            return null;
        }

        // The keys are deferred before the change check so that the comparison sees this row's
        // keys.
        deferPartitionKeys(args, keyIdx);

        V value = null;
        if (getNumberOfValues() > 0) {
            // The value is converted to a standard Java object and cast to V, the type the
            // listener callbacks receive.
            value = (V)ObjectInspectorUtils.copyToStandardJavaObject(args[0].get(), valueOI);
        }

        long ts = getDate(args[timestampIdx].get(), dateOI);

        // Clear window if the partition is changed
        if (isPartitionKeysChanged()) {
            LOG.info("Partition is changed: " +
                    ((WritableStringObjectInspector)argOIs[0]).getPrimitiveJavaObject(currKeys[0]));
            // Clearing before the add keeps points from the previous partition out of the new
            // window and resets subclass state through onClear.
            window.clear();
            updatePartitionKeys();
            maxWindowSize = 10;
        }

        // processWindow runs after the add and its evictions, so the result includes the current
        // row.
        window.add(ts, value);
        if (window.size() >= maxWindowSize) {
            LOG.info("Window size: " + maxWindowSize);
            maxWindowSize *= 10;
        }

        return processWindow();
    }

    protected int getNumberOfValues() {
        return 1;
    }


    private long getTimeLimit(ObjectInspector timeLimitOI, ObjectInspector timeUnitOI) throws UDFArgumentException {
        // The limit and unit must be constants known at initialization, because the window length
        // is fixed once.
        if (!(timeLimitOI instanceof WritableConstantIntObjectInspector)) {
            throw new UDFArgumentException("'timeLimit' argument should be an integer constant, but it is "
                    + timeLimitOI.getTypeName());
        }

        IntWritable writableConstantValue = ((WritableConstantIntObjectInspector) timeLimitOI)
                .getWritableConstantValue();
        if (writableConstantValue == null) {
            throw new UDFArgumentException("'timeLimit' argument should not be null");
        }


        int t = writableConstantValue.get();

        if (!(timeUnitOI instanceof WritableConstantStringObjectInspector)) {
            throw new UDFArgumentException("'timeUnit' argument should be a string constant, but it is "
                    + timeUnitOI.getTypeName());
        }
        String unit = Objects.toString(((WritableConstantStringObjectInspector) timeUnitOI).getWritableConstantValue(), null);
        if (unit == null) {
            throw new UDFArgumentException("'timeUnit' argument should not be null");
        }

        // An unknown unit name makes valueOf throw IllegalArgumentException; it is left null here.
        TimeUnit timeUnit = null;
        try {
            // Unit names match regardless of case, so 'days' and 'DAYS' both resolve.
            timeUnit = TimeUnit.valueOf(unit.toUpperCase());
        } catch (IllegalArgumentException e) {
        }
        if (timeUnit == null) {
           throw  new UDFArgumentException("Unknown time unit:" + unit);
        }

        long timeUnitMills = 0L;
        // Only DAYS and HOURS are accepted; other valid names such as MINUTES throw.
        switch (timeUnit) {
            case DAYS:
                timeUnitMills = TimeUnit.DAYS.toMillis(1);
                break;
            case HOURS:
                timeUnitMills = TimeUnit.HOURS.toMillis(1);
                break;
            default:
                throw new UDFArgumentException("Unsupported time unit:" + timeUnit);
        }
        // For example, 10 'days' gives 10 × 86,400,000 = 864,000,000 ms, with int t widened to
        // long before the multiplication.
        return t * timeUnitMills;
    }

    protected abstract Object processWindow();


    /**
     * The timestamp argument becomes a java.util.Date whose epoch milliseconds are compared
     * against the window length.
     */
    private long getDate(Object object, ObjectInspector objectInspector) {
        Date d = (Date)ObjectInspectorUtils.copyToStandardJavaObject(object, objectInspector);
        return d.getTime();
    }

}
