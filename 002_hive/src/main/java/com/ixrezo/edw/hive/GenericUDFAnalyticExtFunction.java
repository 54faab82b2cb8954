/*
 * Base for analytic functions called as (value, extra, part1, part2, ...). initialize keeps the
 * key inspectors in the partition base and builds the subclass's Strategy once, and evaluate feeds
 * every row to that one strategy. On the first row and whenever the keys change, the strategy is
 * reset with the extra argument before the row's value is accepted. A partition's first row
 * therefore also goes through accept.
 */
package com.ixrezo.edw.hive;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;

public abstract class GenericUDFAnalyticExtFunction extends GenericUDFPartitionBase {
    private static final int MIN_ARG_COUNT = 2;
    protected ObjectInspector valueOI;
    protected ObjectInspector extOI;
    private Strategy<Object> strategy;
    private boolean firstEvaluation = true;

    public ObjectInspector initialize(ObjectInspector[] argOIs) throws UDFArgumentException {
        if (argOIs.length < MIN_ARG_COUNT) {
            throw new UDFArgumentException("The function " + this.getFuncName() + " accepts " +  MIN_ARG_COUNT + " arguments.");
        } else {
            // Keys start at index 2; the count check above keeps their count from going negative.
            this.initPartitionKeys(argOIs, MIN_ARG_COUNT);
            this.valueOI = argOIs[0];
            this.extOI = argOIs[1];
            this.strategy = getStrategy();
            return ObjectInspectorUtils.getStandardObjectInspector(this.valueOI);
        }
    }

    @Override
    public Object evaluate(DeferredObject[] args) throws HiveException {
        if (args != null && args.length >= MIN_ARG_COUNT) {
            this.deferPartitionKeys(args, MIN_ARG_COUNT);
            Object value = ObjectInspectorUtils.copyToStandardObject(args[0].get(), this.valueOI);
            Object ext = ObjectInspectorUtils.copyToStandardObject(args[1].get(), this.extOI);
            // The extra argument is read on every row but only passed on when the strategy is
            // reset.
            if (isPartitionKeysChanged() || firstEvaluation) {
                strategy.reset(ext);
                updatePartitionKeys();
                firstEvaluation = false;
            }
            strategy.accept(value);
            return strategy.getValue();
        } else {
            return null;
        }
    }

    protected abstract Strategy<Object> getStrategy();
}
