/*
 * Sliding-window UDFs are run over the fixed EVENTS rows, and six results, one per row, are
 * expected as one string. run builds each row and a matching inspector array, with the value
 * column first when the UDF takes one, and hands both to Calls.run. The window length and unit
 * come as constant inspectors while the rows hold null in those slots.
 */
package com.ixrezo.edw.hive.udf.window;

import static org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory.javaLongObjectInspector;
import static org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory.writableStringObjectInspector;
import static org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory.writableTimestampObjectInspector;
import static org.junit.Assert.assertEquals;

import com.ixrezo.edw.hive.Calls;

import java.sql.Timestamp;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.serde2.io.TimestampWritable;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.junit.Test;

/** The sliding windows of 7 days over rows of ann then bob, sorted by time, as a distribute by ... sort by gives them. */
public class SlidingWindowTest {

	private static final ObjectInspector SEVEN = Calls.constant(TypeInfoFactory.intTypeInfo, new IntWritable(7));
	/**
	 * The columns are name, category, value and time. The 08-13 09:00 row reaches back to 08-06
	 * 09:00, so it counts 08-06 10:00 and itself: 2. The 08-20 09:00 row drops the row exactly 7
	 * days older, giving 1. bob starts again at 1.
	 */
	private static final String[][] EVENTS = { { "ann", "a", "5", "2012-08-01 10:00:00" },
			{ "ann", "b", "7", "2012-08-05 10:00:00" }, { "ann", "a", "1", "2012-08-06 10:00:00" },
			{ "ann", "a", "2", "2012-08-13 09:00:00" }, { "ann", "a", "4", "2012-08-20 09:00:00" },
			{ "bob", "c", "3", "2012-08-20 10:00:00" } };

	/** Rows of (value, timestamp, 7, unit, name), or without the value. */
	private static String run(GenericUDFSlidingTimeWindow<?> udf, ObjectInspector valueOI, int column, String unit)
			throws Exception {
		ObjectInspector unitOI = Calls.constant(TypeInfoFactory.stringTypeInfo, new Text(unit));
		ObjectInspector[] keyOIs = { writableTimestampObjectInspector, SEVEN, unitOI, writableStringObjectInspector };
		Object[][] rows = new Object[EVENTS.length][];
		for (int i = 0; i < rows.length; i++) {
			String[] event = EVENTS[i];
			Object[] keys = { new TimestampWritable(Timestamp.valueOf(event[3])), null, null, new Text(event[0]) };
			// Column 2 gives the value as a Long and any other column gives the category as Text,
			// to match valueOI.
			rows[i] = valueOI == null ? keys : new Object[] { column == 2 ? Long.valueOf(event[2]) : new Text(event[1]),
					keys[0], null, null, keys[3] };
		}
		ObjectInspector[] inspectors = keyOIs;
		if (valueOI != null) {
			inspectors = new ObjectInspector[] { valueOI, keyOIs[0], SEVEN, unitOI, keyOIs[3] };
		}
		return Calls.run(udf, inspectors, rows);
	}

	@Test
	public void slidingCount() throws Exception {
		assertEquals("[1, 2, 3, 2, 1, 1]", run(new SlidingCount(), null, 0, "days"));
	}

	@Test
	public void slidingSum() throws Exception {
		// Upper-case DAYS is accepted too. Sums follow the same windows, so 08-13 gives 1 + 2 = 3.
		assertEquals("[5, 12, 13, 3, 4, 3]", run(new SlidingSum(), javaLongObjectInspector, 2, "DAYS"));
	}

	@Test
	public void slidingBiDistinctCount() throws Exception {
		// Counts distinct categories: on 08-06 the window holds a, b, a, which gives 2.
		assertEquals("[1, 2, 2, 1, 1, 1]", run(new SlidingBiDistinctCount(), writableStringObjectInspector, 1, "days"));
	}

	@Test(expected = UDFArgumentException.class)
	public void onlyDaysAndHoursAreAccepted() throws Exception {
		run(new SlidingCount(), null, 0, "minutes");
	}
}
