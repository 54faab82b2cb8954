package com.ixrezo.edw.hive.udf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.junit.Test;

/**
 * Checks that UDFUnixtimeToTimezone renders Unix seconds, given as LongWritable or IntWritable, in
 * the zone and SimpleDateFormat pattern passed with each row.
 */
public class UDFUnixtimeToTimezoneTest {

	@Test
	public void formatsUnixSecondsInTheZoneAndFormatOfEachRow() {
		UDFUnixtimeToTimezone udf = new UDFUnixtimeToTimezone();
		Text newYork = new Text("America/New_York");
		Text format = new Text("yyyy-MM-dd HH:mm z");
		// The same instant, 12:00 GMT, shows as 08:00 in New York and 14:00 in Paris, both on
		// summer offsets.
		assertEquals("2012-08-03 08:00 EDT", udf.evaluate(new LongWritable(1343995200L), newYork, format).toString());
		assertEquals("2012-08-03 14:00 CEST",
				udf.evaluate(new IntWritable(1343995200), new Text("Europe/Paris"), format).toString());
		assertEquals("20120803", udf.evaluate(new IntWritable(1343995200), newYork, new Text("yyyyMMdd")).toString());
		// An unknown zone id falls back to GMT, which is what java.util.TimeZone.getTimeZone
		// returns for ids it does not know.
		assertEquals("2012-08-03 12:00 GMT", udf.evaluate(new IntWritable(1343995200), new Text("Nowhere"), format).toString());
		// A null time or a null format gives null.
		assertNull(udf.evaluate((LongWritable) null, newYork, format));
		assertNull(udf.evaluate(new IntWritable(0), newYork, null));
	}
}
