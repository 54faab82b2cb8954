/*
 * Validator UDFs are called through their evaluate overloads, and each result is compared as a
 * string. The check helpers run one validator over many inputs and end each result with |, so one
 * assertEquals covers a whole column of cases and an empty slot marks a valid value. The longer
 * overloads add messages, bounds or limits, and the NO_NULL flag, and two tests expect an
 * IllegalArgumentException.
 */
package com.ixrezo.edw.hive.udf.validator;

import static org.junit.Assert.assertEquals;

import org.apache.hadoop.io.BooleanWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.junit.Test;

/** Each validator through the evaluate overloads Hive resolves: "" when valid, FAILED or the message when not. */
public class ValidatorsTest {

	/**
	 * Passed as the last argument. As false it makes a blank value fail, so " " returns the
	 * failure message "no value" instead of "".
	 */
	private static final BooleanWritable NO_NULL = new BooleanWritable(false);

	/**
	 * Uses the one-argument evaluate, so failures show the default FAILED. For example, a valid
	 * value followed by an invalid one gives "|FAILED|".
	 */
	private static String check(AbstractValidator validator, String... values) {
		StringBuilder results = new StringBuilder();
		for (String value : values) {
			results.append(validator.evaluate(new Text(value))).append("|");
		}
		return results.toString();
	}

	@Test
	public void numberValidatorsCheckTheRangeOfTheirType() {
		// Type limits and their neighbours: the short minimum, values past the short maximum, one
		// below the int minimum, the unsigned int and long maximums, and the long minimum. The
		// padded " 12 " checks trimming.
		String[] values = { "-32768", "32768", "65535", "-2147483649", "4294967295", "4294967296",
				"18446744073709551615", "-9223372036854775808", " 12 ", "1.5", "x" };
		assertEquals("|FAILED|FAILED|FAILED|FAILED|FAILED|FAILED|FAILED||FAILED|FAILED|",
				check(new ShortNumberValidator(), values));
		assertEquals("|||FAILED|FAILED|FAILED|FAILED|FAILED||FAILED|FAILED|", check(new IntegerNumberValidator(), values));
		assertEquals("||||||FAILED|||FAILED|FAILED|", check(new LongNumberValidator(), values));
		// The positive variants accept values past the signed maximum: 32768 and 65535 for short,
		// 4294967295 for integer and 18446744073709551615 for long. Every negative value fails.
		assertEquals("FAILED|||FAILED|FAILED|FAILED|FAILED|FAILED||FAILED|FAILED|",
				check(new PositiveShortNumberValidator(), values));
		assertEquals("FAILED|||FAILED||FAILED|FAILED|FAILED||FAILED|FAILED|",
				check(new PositiveIntegerNumberValidator(), values));
		assertEquals("FAILED|||FAILED||||FAILED||FAILED|FAILED|", check(new PositiveLongNumberValidator(), values));
	}

	@Test
	public void nullAndBlankValuesAreValidUnlessForbiddenAndMessagesAreReturned() {
		IntegerNumberValidator validator = new IntegerNumberValidator();
		assertEquals("", validator.evaluate(null).toString());
		assertEquals("", validator.evaluate(new Text("  ")).toString());
		assertEquals("no value", validator.evaluate(new Text(" "), "no value", NO_NULL).toString());
		// With both messages given, a valid value returns the first instead of "" and an invalid
		// one returns the second.
		assertEquals("ok", validator.evaluate(new Text("7"), "ok", "bad").toString());
		assertEquals("bad", validator.evaluate(new Text("x"), "ok", "bad").toString());
	}

	@Test
	public void dateFormatValidatorWantsTheDateToRoundTrip() {
		DateFormatValidator validator = new DateFormatValidator();
		// Without a format, the compact 20120803 passes while 2012-08-03 fails.
		assertEquals("", validator.evaluate(new Text("20120803")).toString());
		assertEquals("FAILED", validator.evaluate(new Text("2012-08-03")).toString());
		assertEquals("", validator.evaluate(new Text("03/08/2012"), new Text("dd/MM/yyyy")).toString());
		// 3/8/2012 fails under dd/MM/yyyy because, as the test name says, the value must equal the
		// date written back, 03/08/2012.
		assertEquals("bad", validator.evaluate(new Text("3/8/2012"), new Text("dd/MM/yyyy"), "bad").toString());
		assertEquals("bad", validator.evaluate(new Text("2012-02-30"), new Text("yyyy-MM-dd"), "ok", "bad", NO_NULL).toString());
	}

	@Test
	public void dateOffsetValidatorChecksTheShiftedDateAgainstTheBounds() {
		DateOffsetValidator validator = new DateOffsetValidator();
		Text min = new Text("2012-01-01");
		Text max = new Text("2012-08-08");
		// 2012-08-03 plus 5 days is 2012-08-08, equal to max, so max is inclusive. Plus 6 gives
		// 2012-08-09 and fails.
		assertEquals("ok", validator.evaluate(new Text("2012-08-03"), new IntWritable(5), min, max, "ok", "bad", NO_NULL).toString());
		assertEquals("bad", validator.evaluate(new Text("2012-08-03"), new IntWritable(6), min, max, "ok", "bad", NO_NULL).toString());
		assertEquals("bad", validator.evaluate(new Text("2012-01-01"), new IntWritable(-1), min, max, "ok", "bad", NO_NULL).toString());
		assertEquals("bad", validator.evaluate(new Text("03.08.2012"), new IntWritable(0), "bad").toString());
		assertEquals("bad", validator.evaluate(new Text("2012-02-30"), new IntWritable(0), min, max, "ok", "bad", NO_NULL).toString());
		// Trailing text after a valid date fails, so the whole value must match.
		assertEquals("bad", validator.evaluate(new Text("2012-08-03x"), new IntWritable(0), min, max, "ok", "bad", NO_NULL).toString());
		assertEquals("", validator.evaluate(new Text("9999-12-31"), new IntWritable(0), "bad").toString());
	}

	@Test(expected = IllegalArgumentException.class)
	public void dateOffsetValidatorRejectsMalformedBounds() {
		// The bound "2012" lacks month and day, so the call throws instead of returning a message.
		new DateOffsetValidator().evaluate(new Text("2012-08-03"), new IntWritable(0), new Text("2012"),
				new Text("2013-01-01"), null, null, NO_NULL);
	}

	@Test
	public void decimalValidatorLimitsPrecisionAndScale() {
		DecimalValidator validator = new DecimalValidator();
		assertEquals("", validator.evaluate(new Text("123.45"), 5, 2, "bad").toString());
		// Three decimals exceed scale 2 even though precision 6 has room for the digits.
		assertEquals("bad", validator.evaluate(new Text("123.456"), 6, 2, "bad").toString());
		// 1234.5 has five digits, four of them before the point, while precision 4 minus scale 2
		// leaves two.
		assertEquals("bad", validator.evaluate(new Text("1234.5"), 4, 2, "bad").toString());
		assertEquals("bad", validator.evaluate(new Text("1,5"), 5, 2, "bad").toString());
		assertEquals("", validator.evaluate(new Text("1e3")).toString());
	}

	@Test
	public void geoValidatorAcceptsPointsMapsWithinBoundsAndIntegers() {
		// The inputs contain | but the results do not, so each slot still maps to one input. Geo
		// points pass at 1000 and -1000 but fail at 1000.1, while the map with -1500 and 1500
		// passes.
		assertEquals("||FAILED||||FAILED|FAILED|FAILED|", check(new GeoValidator(), "geo|x|45.5|-73.6", "geo|x|1000|-1000",
				"geo|x|1000.1|0", "map|10|20|30|40", "map|-1500|1500|0|0", "42", "map|1|2|3", "geo|x|a|b", "abc"));
	}

	@Test
	public void numberInRangeValidatorUsesInclusiveBounds() {
		NumberInRangeValidator validator = new NumberInRangeValidator();
		LongWritable min = new LongWritable(-5);
		LongWritable max = new LongWritable(10);
		// Both bounds are inclusive. A number too large for a long gives the message, not an
		// exception.
		assertEquals("||bad|bad|bad|", check(validator, min, max, "-5", "10", "11", "99999999999999999999", "x"));
		// Without bounds the whole long range passes, and the long maximum plus one fails.
		assertEquals("", validator.evaluate(new Text("-9223372036854775808")).toString());
		assertEquals("FAILED", validator.evaluate(new Text("9223372036854775808")).toString());
	}

	private static String check(NumberInRangeValidator validator, LongWritable min, LongWritable max, String... values) {
		StringBuilder results = new StringBuilder();
		for (String value : values) {
			results.append(validator.evaluate(new Text(value), min, max, "bad")).append("|");
		}
		return results.toString();
	}

	@Test(expected = IllegalArgumentException.class)
	public void numberInRangeValidatorRejectsMinAboveMax() {
		new NumberInRangeValidator().evaluate(new Text("1"), new LongWritable(2), new LongWritable(1), "bad");
	}

	@Test
	public void stringLengthValidatorCountsTheTrimmedValue() {
		StringLengthValidator validator = new StringLengthValidator();
		// The spaces around ab are not counted, so its length 2 meets the maximum of 2.
		assertEquals("", validator.evaluate(new Text("  ab  "), new IntWritable(2), "long").toString());
		assertEquals("long", validator.evaluate(new Text("abc"), new IntWritable(2), "long").toString());
		assertEquals("", validator.evaluate(new Text("any length at all")).toString());
	}
}
