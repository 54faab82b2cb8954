/*
 * Shared partition tracking for functions over rows already ordered by partition. A subclass calls
 * initPartitionKeys once with the index where keys begin. Then, for each row, it calls
 * deferPartitionKeys and isPartitionKeysChanged, and on a change updatePartitionKeys. Saved keys
 * are standard copies described by paramOIs, while the current row's raw keys are described by
 * argOIs; comparing the two detects the start of a new partition.
 */
package com.ixrezo.edw.hive;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;

public abstract class GenericUDFPartitionBase extends GenericUDF {
    protected static final Log log = LogFactory.getLog(GenericUDFRowNumber.class);
    protected ObjectInspector[] paramOIs;
    protected ObjectInspector[] argOIs;
    //Due to lazy evaluation, we need to save it for comparison next time, as the original object may be reused.
    protected Object[] partKeys = null;
    //We need this as deferred object may be reused, so currKeys are not reliable.
    protected Object[] currKeys = null;

    public GenericUDFPartitionBase() {
    }

    public String getDisplayString(String[] args) {
        // Joins the function name and argument texts, e.g. FIRST_VALUE(points,gender).
        StringBuilder sb = new StringBuilder();
        sb.append(this.getFuncName()).append("(");
        if(args.length > 0) {
            sb.append(args[0]);
            for(int i =1 ; i < args.length ; i++) {
                sb.append(",").append(args[i]);
            }
        }
        sb.append(")");
        return sb.toString();
    }

    protected void deferPartitionKeys(DeferredObject[] args, int start) throws HiveException {
        // Evaluates each deferred key argument so the comparison sees this row's values.
        for(int i=0; i < currKeys.length; i++) {
            currKeys[i] = args[start+i].get();
        }
    }

    protected abstract String getFuncName();

    protected void initPartitionKeys(ObjectInspector[] argOIs, int start) {
        // Example: four arguments with start 1 give three keys; with no keys the comparison of
        // empty arrays finds no change.
        int keyLen = argOIs.length - start;
        this.partKeys = new Object[keyLen];
        this.currKeys = new Object[keyLen];

        // Holds only the key inspectors, shadowing the full argument array passed in.
        this.argOIs = new ObjectInspector[keyLen];
        for(int i = 0; i < keyLen; i++) {
            this.argOIs[i] = argOIs[start+i];
        }

        this.paramOIs = new ObjectInspector[keyLen];
        for(int i=0; i < keyLen;i++) {
            this.paramOIs[i] = ObjectInspectorUtils.getStandardObjectInspector(this.argOIs[i]);
        }
    }

    protected boolean isPartitionKeysChanged() {
        return ObjectInspectorUtils.compare(this.partKeys, this.paramOIs, this.currKeys, this.argOIs) != 0;
    }
    protected void updatePartitionKeys() {
        for(int i = 0; i < this.currKeys.length;i++) {
            this.partKeys[i] = ObjectInspectorUtils.copyToStandardObject(this.currKeys[i],argOIs[i]);
        }
    }
}
