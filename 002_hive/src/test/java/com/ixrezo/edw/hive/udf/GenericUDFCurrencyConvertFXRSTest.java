package com.ixrezo.edw.hive.udf;

import static org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory.javaDoubleObjectInspector;
import static org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory.javaStringObjectInspector;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixrezo.edw.hive.Calls;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.UDFArgumentLengthException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentTypeException;
import org.apache.hadoop.hive.serde2.io.DoubleWritable;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.junit.After;
import org.junit.Test;

/** Rates written as SequenceFiles under the path the function reads, for days of January 1990. */
public class GenericUDFCurrencyConvertFXRSTest {

	private static final String RATES = "/data/common/LZ/FXRS_EXCH_RATE/";
	private static final String[] DAYS = { "1990-01-10", "1990-01-20" };

	private static void writeRates(String folder, long modified, String... rates) throws Exception {
		Path file = new Path(RATES + folder, "000000_0");
		try (SequenceFile.Writer writer = SequenceFile.createWriter(new Configuration(), SequenceFile.Writer.file(file),
				SequenceFile.Writer.keyClass(LongWritable.class), SequenceFile.Writer.valueClass(Text.class))) {
			for (String rate : rates) {
				writer.append(new LongWritable(0), new Text(rate.replace(' ', '\u0001')));
			}
		}
		new File(RATES + folder).setLastModified(modified);
	}

	@After
	public void removeRates() {
		for (String day : DAYS) {
			FileUtil.fullyDelete(new File(RATES + day));
		}
	}

	@Test
	public void convertsWithTheRateOfTheDayOrTheLatestDayBefore() throws Exception {
		writeRates(DAYS[0], 1000, "USD EUR M 0.5", "GBP USD M 2.0");
		writeRates(DAYS[1] + "/old", 1000, "USD EUR M 0.25");
		writeRates(DAYS[1] + "/new", 2000, "USD EUR M 0.75");
		writeRates(DAYS[1] + "/older", 500, "USD EUR M 0.1");

		GenericUDFCurrencyConvertFXRS udf = new GenericUDFCurrencyConvertFXRS();
		udf.initialize(new ObjectInspector[] { javaDoubleObjectInspector, javaStringObjectInspector,
				javaStringObjectInspector, javaStringObjectInspector });
		assertEquals(5.0, convert(udf, "USD", "EUR", "1990-01-10"), 1e-9);
		assertEquals(20.0, convert(udf, "EUR", "USD", "1990-01-10"), 1e-9);
		assertEquals(5.0, convert(udf, "USD", "GBP", "1990-01-16"), 1e-9);
		assertEquals(7.5, convert(udf, "USD", "EUR", "1990-01-22"), 1e-9);
		assertNull(Calls.eval(udf, null, "USD", "EUR", "1990-01-10"));
		assertNull(Calls.eval(udf, 10.0, "USD", "JPY", "1990-01-10"));
		assertNull(Calls.eval(udf, 10.0, "USD", "EUR", "1990-01-09"));
		assertEquals(5.0, convert(udf, "USD", "EUR", "1990-01-19"), 1e-9);
		assertNull(Calls.eval(udf, 10.0, "GBP", "USD", "1990-02-03"));
	}

	private static double convert(GenericUDFCurrencyConvertFXRS udf, String from, String to, String day) throws Exception {
		return ((DoubleWritable) Calls.eval(udf, 10.0, from, to, day)).get();
	}

	@Test(expected = UDFArgumentLengthException.class)
	public void needsThreeOrFourArguments() throws Exception {
		new GenericUDFCurrencyConvertFXRS().initialize(new ObjectInspector[] { javaDoubleObjectInspector, javaStringObjectInspector });
	}

	@Test(expected = UDFArgumentTypeException.class)
	public void amountMustBeANumber() throws Exception {
		new GenericUDFCurrencyConvertFXRS().initialize(new ObjectInspector[] { javaStringObjectInspector,
				javaStringObjectInspector, javaStringObjectInspector });
	}
}
