package com.ixrezo.edw.hive.udf;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date parts of a date string read with its SimpleDateFormat pattern. A date that does not parse
 * with its format throws ParseException.
 */
public class DateUtility {

	private Calendar parse(String date, String format) throws ParseException {
		SimpleDateFormat parser = new SimpleDateFormat(format);
		// Strict parsing: a day 30 in February, or text in another layout, throws ParseException
		// instead of rolling over.
		parser.setLenient(false);
		// Default time zone, the same one the parser uses, so the fields match the parsed text.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(parser.parse(date));
		return calendar;
	}

	/** The date as the integer yyyyMMdd, for example 20120803. */
	public int dateKey(String date, String format) throws ParseException {
		Calendar calendar = parse(date, format);
		// MONTH counts from 0, hence the + 1. Year 2016, MONTH 11 and day 31 give 20161231.
		return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100
				+ calendar.get(Calendar.DAY_OF_MONTH);
	}

	/** 1 to 31. */
	public int dayInMonth(String date, String format) throws ParseException {
		return parse(date, format).get(Calendar.DAY_OF_MONTH);
	}

	/** 1 to 366. */
	public int dayInYear(String date, String format) throws ParseException {
		return parse(date, format).get(Calendar.DAY_OF_YEAR);
	}

	/** The weekday's full English name, for example Friday. */
	public String dayName(String date, String format) throws ParseException {
		return parse(date, format).getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH);
	}
}
