/*
 * Exposes the two-argument Hive function EXP_DAY_NAME, which gives a date string and its format
 * string to DateUtility.dayName and returns the text it yields. initialize validates the arguments
 * once, saves their inspectors and declares a string result, and evaluate then reads each row
 * through those inspectors.
 */
package com.ixrezo.edw.hive.udf;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentTypeException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.StringObjectInspector;
import org.apache.hadoop.io.Text;

/**
 * GenericUDFDateDMDayName UDF for the following:
 * 
 * Input: Date in String format and date format
 * 
 * Output: Day Name
 * 
 */

@Description(name = "EXP_DAY_NAME", value = "_FUNC_(date, format) ", 
	extended = "Returns the day name")
public class GenericUDFDateDMDayName extends GenericUDF {
	/**
	 * Assigned in initialize; evaluate relies on these being StringObjectInspector instances.
	 */
	private ObjectInspector[] argumentOIs;
	/**
	 * A single helper instance serves all rows handled by this UDF object.
	 */
	private DateUtility dtutilInst = new DateUtility();

	@Override
	public ObjectInspector initialize(ObjectInspector[] arguments)
			throws UDFArgumentException {
		// The function takes the date and its format and nothing else.
		if (arguments.length != 2) {
			throw new UDFArgumentException(
					"The function EXP_DAY_NAME accepts 2 arguments.");
		}
		if (!(arguments[0].getTypeName() == "string")) {
			throw new UDFArgumentTypeException(0,
					"Argument 1 of function EXP_DAY_NAME must be \"string\", but \""
							+ arguments[0].getTypeName() + "\" was found.");
		}
		if (!(arguments[1].getTypeName() == "string")) {
			throw new UDFArgumentTypeException(1,
					"Argument 2 of function EXP_DAY_NAME must be \"string\", but \""
							+ arguments[1].getTypeName() + "\" was found.");
		}

		// Save the argument inspectors
		argumentOIs = arguments;

		// The result is a string, unlike the sibling functions, so evaluate wraps it in Text.
		return PrimitiveObjectInspectorFactory.writableStringObjectInspector;
		
	}

	@Override
	public Object evaluate(DeferredObject[] arguments) throws HiveException {

		Object dtobj1 = arguments[0].get();
		Object dtobj2 = arguments[1].get();
		// NULL date or NULL format returns NULL.
		if (dtobj1 == null || dtobj2 == null) {
			return null;
		}

		String dtinp = ((StringObjectInspector) argumentOIs[0])
				.getPrimitiveJavaObject(arguments[0].get());
		String inpFormat = ((StringObjectInspector) argumentOIs[1])
				.getPrimitiveJavaObject(arguments[1].get());
		Text outVal = null;

		// Any exception from dayName, including a date that fails to parse, turns the row's result
		// into NULL.
		try {
			outVal = new Text(dtutilInst.dayName(dtinp, inpFormat));
		} catch (Exception e) {
			outVal = null;
		}
		return outVal;

	}

	@Override
	public String getDisplayString(String[] children) {
		// Enforced only with assertions enabled.
		assert (children.length == 2);
		StringBuilder sb = new StringBuilder();
		sb.append("EXP_DAY_NAME(");
		// For children ["d", "f"] this produces "EXP_DAY_NAME(d, f)".
		for (int i = 0; i < children.length - 1; i++) {
			sb.append(children[i]).append(", ");
		}
		sb.append(children[children.length - 1]).append(")");
		return sb.toString();
	}

}
