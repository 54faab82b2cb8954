/*
 * Implements first_value over rows already ordered by partition: each row returns a copy of the
 * value from the first row of its current partition. Only the arguments after the value are
 * tracked as keys by the partition base. The value is copied once per partition, and the saved
 * copy is returned for every row of it.
 */
package com.ixrezo.edw.hive;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;

@Description(name = "first_value",
        value = "_FUNC_(value_expr, part1, part2, ...) - Returns the first value of the partition (part1, part2, ...)",
        extended = "UDF first_value assumes that the input rows are already ordered. It still works if the partition expressions"
                +" are not in order-by clause, but the result might be wierd.\n\n"
        + "Example:\n   select id, name, gender, points, first_value(points, gender)\n"
        + "   from ( select id, name, gender, points from players order by gender, points ) sp\n"
)
public class GenericUDFFirstValue extends GenericUDFPartitionBase {
	private ObjectInspector valueOI;

    /**
     * Standard copy of the value from the partition's first row, returned unchanged until the keys
     * change.
     */
    private Object firstValue;

    private boolean firstEvaluation = true;
	
	public ObjectInspector initialize(ObjectInspector[] argOIs) throws UDFArgumentException {
        // Keys start after the value argument; with no keys the first row's value is returned for
        // all rows, since nothing can register a change.
        this.initPartitionKeys(argOIs, 1);
		this.valueOI = argOIs[0];
        return ObjectInspectorUtils.getStandardObjectInspector(this.valueOI);
    }

    @Override
    public Object evaluate(DeferredObject[] args) throws HiveException {
        if(args != null && args.length > 0) {
            //Cloning is only needed for the object saved in first_value
            deferPartitionKeys(args, 1);
            // firstEvaluation captures the first row even when its keys compare equal to the
            // freshly allocated saved keys.
            if(isPartitionKeysChanged() || firstEvaluation) {
                firstValue = ObjectInspectorUtils.copyToStandardObject(args[0].get(), this.valueOI);
                updatePartitionKeys();
                firstEvaluation = false;
            }
            // Example: rows (3, F), (5, F), (2, M) with gender as key return 3, 3, 2.
            return firstValue;
        } else {
            return null;
        }
    }

    @Override
    protected String getFuncName() {
        return "FIRST_VALUE";
    }
}
