/*
 * Drives the partition UDFs through Calls.run over six rows, each an int value followed by a
 * string key column. A function is initialized once and keeps state from row to row, restarting
 * when the key changes. Expected text is the toString of the list of per-row results, with null
 * results shown as "null".
 */
package com.ixrezo.edw.hive;

import static com.ixrezo.edw.hive.Calls.run;
import static org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory.writableIntObjectInspector;
import static org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory.writableStringObjectInspector;
import static org.junit.Assert.assertEquals;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.junit.Test;

/** The partition functions over rows ordered by their key: F with a NULL, then M. */
public class PartitionFunctionsTest {

	/**
	 * The value comes first and the partition key last; the tests with extra arguments keep the
	 * key last.
	 */
	private static final ObjectInspector[] VALUE_AND_KEY = { writableIntObjectInspector, writableStringObjectInspector };

	/**
	 * The first four rows get key F and the rest M, so POINTS splits into [12, null, 9, 20] and
	 * [7, 15].
	 */
	private static Object[][] rows(Object... values) {
		Object[][] rows = new Object[values.length][];
		for (int i = 0; i < values.length; i++) {
			rows[i] = new Object[] { values[i], new Text(i < 4 ? "F" : "M") };
		}
		return rows;
	}

	/**
	 * The null in the second row checks each function's handling of a missing value inside a
	 * partition.
	 */
	private static final Object[][] POINTS = rows(new IntWritable(12), null, new IntWritable(9), new IntWritable(20),
			new IntWritable(7), new IntWritable(15));

	private static String run(GenericUDFPartitionBase udf) throws Exception {
		return Calls.run(udf, VALUE_AND_KEY, POINTS);
	}

	@Test
	public void firstValue() throws Exception {
		// Without a key column, every row falls into one partition, so the first value, 12,
		// persists.
		assertEquals("[12, 12, 12, 12, 7, 7]", run(new GenericUDFFirstValue()));
		assertEquals("[12, 12]", Calls.run(new GenericUDFFirstValue(), new ObjectInspector[] { writableIntObjectInspector },
				new Object[] { new IntWritable(12) }, new Object[] { new IntWritable(9) }));
	}

	@Test
	public void rowNumber() throws Exception {
		Object[][] keys = { { new Text("F") }, { new Text("F") }, { new Text("F") }, { new Text("M") } };
		assertEquals("[1, 2, 3, 1]", Calls.run(new GenericUDFRowNumber(),
				new ObjectInspector[] { writableStringObjectInspector }, keys));
	}

	@Test
	public void lag() throws Exception {
		// The first row of each partition has no predecessor. The third row's predecessor is the
		// null, so it also gives null.
		assertEquals("[null, 12, null, 9, null, 7]", run(new GenericUDFLag()));
	}

	@Test
	public void lagConcat() throws Exception {
		Object[][] names = rows(new Text("Ann"), new Text("Bea"), new Text("Eve"), new Text("Fay"), new Text("Cid"),
				new Text("Dan"));
		// Each row gets every earlier value of its partition concatenated, so the third row gets
		// the first two joined and the fifth row restarts at null.
		assertEquals("[null, Ann, AnnBea, AnnBeaEve, null, Cid]", Calls.run(new GenericUDFLagConcat(),
				new ObjectInspector[] { writableStringObjectInspector, writableStringObjectInspector }, names));
	}

	@Test
	public void lagIgnoreNull() throws Exception {
		// The third row looks past the null and gets 12; the new partition still starts at null.
		assertEquals("[null, 12, 12, 9, null, 7]", run(new GenericUDFLagIgnoreNull()));
	}

	@Test
	public void runningMax() throws Exception {
		// The null leaves the maximum at 12; the M partition restarts at 7 and then rises to 15.
		assertEquals("[12, 12, 12, 20, 7, 15]", run(new GenericUDFRunningMax()));
	}

	@Test
	public void runningMin() throws Exception {
		assertEquals("[12, 12, 9, 9, 7, 7]", run(new GenericUDFRunningMin()));
	}

	@Test
	public void runningSum() throws Exception {
		// The null adds nothing: 12, 12, 12 + 9 = 21, 21 + 20 = 41, then 7 and 7 + 15 = 22 in the
		// new partition.
		assertEquals("[12, 12, 21, 41, 7, 22]", run(new GenericUDFRunningSum()));
	}

	@Test(expected = IllegalArgumentException.class)
	public void runningSumRejectsStrings() throws Exception {
		// A string column is rejected with IllegalArgumentException rather than a
		// UDFArgumentException.
		new GenericUDFRunningSum().initialize(new ObjectInspector[] { writableStringObjectInspector });
	}

	@Test
	public void runningSumLimitSumsTheLastRowsOfThePartition() throws Exception {
		Object[][] rows = new Object[POINTS.length][];
		for (int i = 0; i < rows.length; i++) {
			// A constant limit of 2 is placed between value and key.
			rows[i] = new Object[] { POINTS[i][0], new IntWritable(2), POINTS[i][1] };
		}
		// Each result sums the current row and at most one row before it within the partition: 12,
		// 12 + null = 12, null + 9 = 9, 9 + 20 = 29, then 7 and 7 + 15 = 22.
		assertEquals("[12, 12, 9, 29, 7, 22]", Calls.run(new GenericUDFRunningSumLimit(), new ObjectInspector[] {
				writableIntObjectInspector, writableIntObjectInspector, writableStringObjectInspector }, rows));
	}

	@Test(expected = UDFArgumentException.class)
	public void runningSumLimitNeedsTheLimit() throws Exception {
		// A single argument without the limit fails at initialize.
		new GenericUDFRunningSumLimit().initialize(new ObjectInspector[] { writableIntObjectInspector });
	}
}
