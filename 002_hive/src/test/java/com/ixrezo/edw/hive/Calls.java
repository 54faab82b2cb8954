package com.ixrezo.edw.hive;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF.DeferredJavaObject;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF.DeferredObject;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;

/** Calls a GenericUDF as Hive does. */
public final class Calls {

	private Calls() {
	}

	/**
	 * Each column is wrapped as Hive hands arguments to evaluate; a null column stays null.
	 */
	public static Object eval(GenericUDF udf, Object... row) throws Exception {
		DeferredObject[] args = new DeferredObject[row.length];
		for (int i = 0; i < row.length; i++) {
			args[i] = new DeferredJavaObject(row[i]);
		}
		return udf.evaluate(args);
	}

	/** Initializes the function, then evaluates it row by row; each result is read before the next row. */
	public static String run(GenericUDF udf, ObjectInspector[] inspectors, Object[]... rows) throws Exception {
		udf.initialize(inspectors);
		List<String> results = new ArrayList<>();
		for (Object[] row : rows) {
			// Read before the next row, because a function may reuse its result object and would
			// otherwise show only the last value.
			results.add(String.valueOf(eval(udf, row)));
		}
		return results.toString();
	}

	/** The inspector Hive gives a literal of the query. */
	public static ObjectInspector constant(PrimitiveTypeInfo type, Object writable) {
		return PrimitiveObjectInspectorFactory.getPrimitiveWritableConstantObjectInspector(type, writable);
	}
}
