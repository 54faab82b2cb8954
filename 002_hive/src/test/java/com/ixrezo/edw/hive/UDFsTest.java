/*
 * Calls the evaluate methods of plain UDF classes directly; these keep state between calls on one
 * instance. The test also checks that loading UDFRegistration registers generic functions in
 * Hive's FunctionRegistry.
 */
package com.ixrezo.edw.hive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.hadoop.hive.ql.exec.FunctionRegistry;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.junit.Test;

/** The plain UDFs of this package, through the evaluate methods Hive resolves, and UDFRegistration. */
public class UDFsTest {

	/**
	 * One Text object is reused for every key column that stays the same.
	 */
	private static final Text A = new Text("a");

	@Test
	public void runningMaxIntRestartsWhenAnyKeyColumnChanges() {
		RunningMaxInt udf = new RunningMaxInt();
		IntWritable one = new IntWritable(1);
		IntWritable two = new IntWritable(2);
		assertEquals(5, udf.evaluate(new IntWritable(5), A, A, one, A, A, A).get());
		// 3 is below the running maximum, so 5 is kept.
		assertEquals(5, udf.evaluate(new IntWritable(3), A, A, one, A, A, A).get());
		assertEquals(9, udf.evaluate(new IntWritable(9), A, A, one, A, A, A).get());
		// The fourth key column changes from one to two, so the maximum restarts at the new value,
		// 2.
		assertEquals(2, udf.evaluate(new IntWritable(2), A, A, two, A, A, A).get());
		// A null value gives null; the next row gives 4, not the 2 carried over, so the change of
		// the last key column restarted the maximum.
		assertNull(udf.evaluate(null, A, A, two, A, A, new Text("b")));
		assertEquals(4, udf.evaluate(new IntWritable(4), A, A, two, A, A, new Text("b")).get());
		// A null key column counts as a change, so the result restarts at 3 rather than staying at
		// 4.
		assertEquals(3, udf.evaluate(new IntWritable(3), null, A, two, A, A, new Text("b")).get());
	}

	@Test
	public void runningSumAddsEveryRow() {
		RunningSum udf = new RunningSum();
		udf.evaluate(new IntWritable(1));
		udf.evaluate(new IntWritable(2));
		// There are no key columns, so the total runs across all calls: 1 + 2 + 3 = 6.
		assertEquals(6, udf.evaluate(new IntWritable(3)).get());
	}

	@Test
	public void gmtAddAddsTheOffsetInTheGrain() {
		UDFGMTTimeAdd udf = new UDFGMTTimeAdd();
		IntWritable minusOne = new IntWritable(-1);
		Text start = new Text("2009-07-30 00:00:00");
		// Grain names are matched regardless of case and in singular or plural form, and the
		// offset may be negative.
		assertEquals("2009-07-29 00:00:00", udf.evaluate(start, minusOne, new Text("DAYS")).toString());
		// Subtracting one hour from midnight crosses back into the previous day.
		assertEquals("2009-07-29 23:00:00", udf.evaluate(start, minusOne, new Text("hour")).toString());
		assertEquals("2008-07-30 00:00:00", udf.evaluate(start, minusOne, new Text("Years")).toString());
		assertEquals("2009-06-30 00:00:00", udf.evaluate(start, minusOne, new Text("MONTH")).toString());
		assertEquals("2009-07-29 23:59:00", udf.evaluate(start, minusOne, new Text("MINUTES")).toString());
		assertEquals("2009-07-29 23:59:59", udf.evaluate(start, minusOne, new Text("SECOND")).toString());
	}

	@Test
	public void gmtAddGivesNullForAnUnknownGrainABadDateOrANull() {
		UDFGMTTimeAdd udf = new UDFGMTTimeAdd();
		// An unknown grain, a date without a time part, or a null offset each give null rather
		// than an exception.
		assertNull(udf.evaluate(new Text("2009-07-30 00:00:00"), new IntWritable(1), new Text("WEEKS")));
		assertNull(udf.evaluate(new Text("2009-07-30"), new IntWritable(1), new Text("DAYS")));
		assertNull(udf.evaluate(new Text("2009-07-30 00:00:00"), null, new Text("DAYS")));
	}

	@Test
	public void loadingUDFRegistrationRegistersFirstValueAndRowNumber() throws Exception {
		// Class.forName initializes the class, and that initialization is what registers the
		// functions.
		Class.forName(UDFRegistration.class.getName());
		assertTrue(FunctionRegistry.getFunctionInfo("first_value").getGenericUDF() instanceof GenericUDFFirstValue);
		assertTrue(FunctionRegistry.getFunctionInfo("row_number").getGenericUDF() instanceof GenericUDFRowNumber);
	}
}
