/*
 * Shifts a 'yyyy-MM-dd HH:mm:ss' timestamp by a signed number of years, months, days, hours,
 * minutes or seconds, reading and writing it in GMT. One Calendar, formatter and result Text are
 * kept per instance and reused by every call, so each call overwrites the Text returned before.
 * Any null argument, unrecognised grain or unparsable date yields null.
 */
package com.ixrezo.edw.hive;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDF;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;

@Description(name = "gmt_add"
, value = "_FUNC_(start_date, offset, grain) - Returns the timestamp that is offset after start_date."
, extended = "start_date is a string in the format 'yyyy-MM-dd HH:mm:ss'."
+ "offset is a number."
+ "grain is one of: YEAR YEARS MONTH MONTHS DATE DAY DAYS HOUR HOURS MINUTE MINUTES SECOND SECONDS."
+ "Example:\n" +
  "   > SELECT _FUNC_('2009-07-30', -1, 'DAYS') FROM src LIMIT 1;\n" +
  "  '2009-07-29'")
public class UDFGMTTimeAdd extends UDF {

    private final TimeZone timezone = TimeZone.getTimeZone("GMT+0");
    private final Calendar calendar = Calendar.getInstance(timezone);
    private final SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
    private Text result = new Text();

    public UDFGMTTimeAdd() {
        // Binding the formatter to the GMT calendar makes both parsing and formatting use GMT
        // instead of the JVM default zone.
        formatter.setCalendar(calendar);
    }

    public Text evaluate(Text dateString, IntWritable offset, Text grain) {

        if (dateString == null)
            return null;

        if (offset == null)
            return null;

        if (grain == null)
            return null;

        try {
            // Example: '2009-07-30 10:00:00', -1, 'days' becomes '2009-07-29 10:00:00'; the grain
            // is compared after upper-casing, so its case does not matter.
            calendar.setTime(formatter.parse(dateString.toString()));
	
            if (grain.toString().toUpperCase().equals("YEAR")) {
                calendar.add(Calendar.YEAR, offset.get());
            } else if (grain.toString().toUpperCase().equals("YEARS")) {
                calendar.add(Calendar.YEAR, offset.get());
            } else if (grain.toString().toUpperCase().equals("MONTH")) {
                // Calendar.add keeps the day within the new month, so '2009-01-31 00:00:00' plus
                // one month gives '2009-02-28 00:00:00'.
                calendar.add(Calendar.MONTH, offset.get());
            } else if (grain.toString().toUpperCase().equals("MONTHS")) {
                calendar.add(Calendar.MONTH, offset.get());
            } else if (grain.toString().toUpperCase().equals("DATE")) {
                calendar.add(Calendar.DATE, offset.get());
            } else if (grain.toString().toUpperCase().equals("DAY")) {
                calendar.add(Calendar.DATE, offset.get());
            } else if (grain.toString().toUpperCase().equals("DAYS")) {
                calendar.add(Calendar.DATE, offset.get());
            } else if (grain.toString().toUpperCase().equals("HOUR")) {
                // Adding to HOUR moves the time by whole hours and rolls over the date: 23:30 plus
                // 2 hours is 01:30 the next day.
                calendar.add(Calendar.HOUR, offset.get());
            } else if (grain.toString().toUpperCase().equals("HOURS")) {
                calendar.add(Calendar.HOUR, offset.get());
            } else if (grain.toString().toUpperCase().equals("MINUTE")) {
                calendar.add(Calendar.MINUTE, offset.get());
            } else if (grain.toString().toUpperCase().equals("MINUTES")) {
                calendar.add(Calendar.MINUTE, offset.get());
            } else if (grain.toString().toUpperCase().equals("SECOND")) {
                calendar.add(Calendar.SECOND, offset.get());
            } else if (grain.toString().toUpperCase().equals("SECONDS")) {
                calendar.add(Calendar.SECOND, offset.get());
            } else {
                // An unknown grain returns null before result is touched, so the earlier result
                // text is left as it was.
                return null;
            }

            result.set(formatter.format(calendar.getTime()));
            return result;
        } catch (ParseException e) {
            return null;
        }
    }
}
