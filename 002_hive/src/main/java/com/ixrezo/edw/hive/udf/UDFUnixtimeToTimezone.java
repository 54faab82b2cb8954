/*
 * Formats a Unix time given in seconds as text in a named time zone, using a SimpleDateFormat
 * pattern. Both evaluate overloads answer null if any argument is null and otherwise hand the
 * value, widened to long, to eval. eval rebuilds the formatter only when the pattern or zone
 * differs from the previous call, and it writes every answer into one shared Text. A caller must
 * read the returned Text before the next call overwrites it.
 */
package com.ixrezo.edw.hive.udf;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDF;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;

/**
 * Format a unix time in a given time zone
 */
@Description(name = "exp_unixtime2tz", value = "_FUNC_(timestamp, time_zone, format)", extended = "Convert to timestampt to <time_zone_name> time zone "
	+ " and formatted as a string using <format>.")
public class UDFUnixtimeToTimezone extends UDF {

    /**
     * Date counts milliseconds, so each second is scaled by this factor.
     */
    private static final long MILISECOND_IN_SECOND = 1000L;
    /**
     * The formatter, with the pattern and zone it was built for, persists across calls so that
     * rows sharing both can reuse it.
     */
    private SimpleDateFormat formatter;
    private Text result = new Text();
    private Text lastFormat = new Text();
    private Text lastTimeZone = new Text();

    /**
	 * Convert GMT unix time to <timeZone> time zone. <format> can be any valid
	 * SimpleDateFormat pattern.
	 *      <param>unixTime</param> - a GMT unix time
	 *      <param>timeZone</param> - a valid time zone name
	 *      <param>format</param> - a valid SimpleDateFormat pattern.
	 */
    public Text evaluate(IntWritable unixtime, Text timeZone, Text format) {
        if (unixtime != null && timeZone != null && format != null) {
            return eval(unixtime.get(), timeZone, format);
        } else {
            return null;
        }
    }

    public Text evaluate(LongWritable unixtime, Text timeZone, Text format) {
        if (unixtime != null && timeZone != null && format != null) {
            return eval(unixtime.get(), timeZone, format);
        } else {
            return null;
        }
    }

    private Text eval(long unixtime, Text timeZone, Text format) {
        // A new formatter is built only on a change of pattern or zone. TimeZone.getTimeZone falls
        // back to GMT for an unknown zone ID rather than failing.
        if(!format.equals(lastFormat) || !timeZone.equals(lastTimeZone)) {
                TimeZone tz=TimeZone.getTimeZone(timeZone.toString());
                formatter = new SimpleDateFormat(format.toString());
                formatter.setTimeZone(tz);
                // The keys are recorded after the formatter is built, so the next call can compare
                // against them.
                lastFormat.set(format);
                lastTimeZone.set(timeZone);
        }

        // The multiplication is done in long, so an int input such as 2000000000 becomes
        // 2000000000000 ms without overflow.
        Date date = new Date(unixtime * MILISECOND_IN_SECOND);
        result.set(formatter.format(date));
        return result;
    }

}
