/*
 * Implements row_number over rows already ordered by partition. Every argument is a partition key,
 * and each row returns its 1-based position within the current partition, counted in rowNum and
 * reset when the keys change.
 */
package com.ixrezo.edw.hive;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.UDFType;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;

/**
 * Non-deterministic because the result depends on earlier rows, not only on this row's arguments.
 */
@UDFType(deterministic = false)
@Description(name = "row_number",
		value = "_FUNC_(part1, part2, ...) - Returns the row number of the partition (part1, part2, ...)", 
		extended = "UDF row_number assumes that the input rows are already ordered. It still works if the partition expressions"
				+" are not in order-by clause, but the result might be weird.\n\n"
		+ "Example:\n   select id, name, gender, points, row_number(gender)\n"
		+ "   from ( select id, name, gender, points from players order by gender, points ) sp\n"
)

public class GenericUDFRowNumber extends GenericUDFPartitionBase {
	/**
	 * Starts at 0 so the first row returns 1 whether or not its keys register as a change.
	 */
	private Long rowNum = 0L;
	
	public ObjectInspector initialize(ObjectInspector[] argOIs) throws UDFArgumentException {
		this.initPartitionKeys(argOIs, 0);
		return PrimitiveObjectInspectorFactory.javaLongObjectInspector;
	}

	@Override
	public Long evaluate(DeferredObject[] args) throws HiveException {
		if(args != null && args.length > 0) {
			deferPartitionKeys(args, 0);
			if(isPartitionKeysChanged()) {
				this.rowNum = 0L;
				updatePartitionKeys();
			}
		} 
		// Example: keys M, M, F return 1, 2, 1; with no arguments the count runs across all rows.
		this.rowNum++;
	  	return this.rowNum;
	}

	@Override
	protected String getFuncName() {
		return "ROW_NUMBER";
	}
}
