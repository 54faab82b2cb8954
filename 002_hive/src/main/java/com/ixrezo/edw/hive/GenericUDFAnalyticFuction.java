/*
 * Base for analytic functions called as (value, part1, part2, ...), whose per-row rule comes from
 * a subclass Strategy built once in initialize. evaluate copies the value. When the keys differ
 * from the saved ones, it resets the strategy with that value and saves the keys; otherwise it
 * passes the value to accept. Each row returns the strategy's current value.
 */
package com.ixrezo.edw.hive;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;

public abstract class GenericUDFAnalyticFuction extends GenericUDFPartitionBase {
    private ObjectInspector valueOI;
    private Strategy<Object> strategy;

    @Override
    public Object evaluate(DeferredObject[] args) throws HiveException {
        if (args != null && args.length > 0) {
            deferPartitionKeys(args, 1);
            Object value = ObjectInspectorUtils.copyToStandardObject(args[0].get(), this.valueOI);
            if(isPartitionKeysChanged()) {
                strategy.reset(value);
                updatePartitionKeys();
            } else {
                strategy.accept(value);
            }
            return strategy.getValue();
        } else {
            return null;
        }
    }

    public ObjectInspector initialize(ObjectInspector[] argOIs) throws UDFArgumentException {
        this.initPartitionKeys(argOIs, 1);
        this.valueOI = argOIs[0];
        // valueOI must be set first, since subclasses read it through getValueOI inside
        // getStrategy.
        this.strategy = getStrategy();
        return ObjectInspectorUtils.getStandardObjectInspector(this.valueOI);
    }

    protected abstract Strategy<Object> getStrategy();

    protected ObjectInspector getValueOI(){
        return this.valueOI;
    }
}
