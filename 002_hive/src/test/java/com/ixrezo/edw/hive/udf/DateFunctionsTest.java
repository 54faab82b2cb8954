/*
 * Runs the four date UDFs over three (date, format) rows with different patterns, and checks that
 * a date not matching its format, an impossible date or a null date gives null. It also checks
 * that initialize accepts only string arguments.
 */
package com.ixrezo.edw.hive.udf;

import static org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory.javaIntObjectInspector;
import static org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory.javaStringObjectInspector;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixrezo.edw.hive.Calls;

import org.apache.hadoop.hive.ql.exec.UDFArgumentTypeException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.junit.Test;

/** EXP_DATE_KEY, EXP_DAY_NBR_IN_MONTH, EXP_DAY_NBR_IN_YEAR and EXP_DAY_NAME on (date, format) strings. */
public class DateFunctionsTest {

	/**
	 * Both arguments, the date and its SimpleDateFormat pattern, are Java strings.
	 */
	private static final ObjectInspector[] STRINGS = { javaStringObjectInspector, javaStringObjectInspector };

	private static String run(GenericUDF udf) throws Exception {
		// The rows use a year-first format, a day-first format and a compact format; the last two
		// dates fall in leap years.
		return Calls.run(udf, STRINGS, new Object[] { "2012-08-03", "yyyy-MM-dd" },
				new Object[] { "31/12/2016", "dd/MM/yyyy" }, new Object[] { "20120229", "yyyyMMdd" });
	}

	@Test
	public void dateKey() throws Exception {
		assertEquals("[20120803, 20161231, 20120229]", run(new GenericUDFDateDMDateKey()));
	}

	@Test
	public void dayInMonth() throws Exception {
		assertEquals("[3, 31, 29]", run(new GenericUDFDateDMDayInMonth()));
	}

	@Test
	public void dayInYear() throws Exception {
		// Both years are leap years, so the last day of the year is 366, and the third row is day
		// 31 + 29 = 60.
		assertEquals("[216, 366, 60]", run(new GenericUDFDateDMDayInYear()));
	}

	@Test
	public void dayName() throws Exception {
		assertEquals("[Friday, Saturday, Wednesday]", run(new GenericUDFDateDMDayName()));
	}

	@Test
	public void dateThatDoesNotMatchItsFormatOrNullGivesNull() throws Exception {
		for (GenericUDF udf : new GenericUDF[] { new GenericUDFDateDMDateKey(), new GenericUDFDateDMDayInMonth(),
				new GenericUDFDateDMDayInYear(), new GenericUDFDateDMDayName() }) {
			udf.initialize(STRINGS);
			// A day-first pattern cannot read a year-first string, so the result is null rather
			// than an exception.
			assertNull(Calls.eval(udf, "2012-08-03", "dd/MM/yyyy"));
			// A thirtieth of February is rejected instead of rolling over into March, because
			// parsing is not lenient.
			assertNull(Calls.eval(udf, "2012-02-30", "yyyy-MM-dd"));
			assertNull(Calls.eval(udf, null, "yyyy-MM-dd"));
		}
	}

	@Test(expected = UDFArgumentTypeException.class)
	public void onlyStringsAreAccepted() throws Exception {
		// An int in the date position fails at initialize.
		new GenericUDFDateDMDateKey().initialize(new ObjectInspector[] { javaIntObjectInspector, javaStringObjectInspector });
	}
}
