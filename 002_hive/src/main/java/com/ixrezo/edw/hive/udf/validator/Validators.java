/*
 * Static checks that decide whether text or values fit a length, an integer type's range, a date
 * format, a date range, or a decimal precision and scale. validateDataTypeInRange looks up bounds
 * in the RANGES table by DataType and passes them to validateNumberInRange. The checks that parse
 * text return false when it does not parse, while an inverted min and max throws.
 */
package com.ixrezo.edw.hive.udf.validator;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;
import java.util.TimeZone;

final class Validators {
    /**
     * Fixed GMT zone, so day arithmetic in validateDateInRange does not depend on the JVM's
     * default zone.
     */
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT+0");

    /**
     * Inclusive bounds per integer type, held as BigInteger so the unsigned 64-bit maximum fits;
     * only the six types put below have entries.
     */
    private static final Map<DataType, MinMax> RANGES = new EnumMap<>(DataType.class);

    static {
        RANGES.put(DataType.SHORT, new MinMax(Short.MIN_VALUE, Short.MAX_VALUE));
        RANGES.put(DataType.INTEGER, new MinMax(Integer.MIN_VALUE, Integer.MAX_VALUE));
        RANGES.put(DataType.LONG, new MinMax(Long.MIN_VALUE, Long.MAX_VALUE));
        RANGES.put(DataType.UNSIGNED_SHORT, new MinMax(0, 65535));
        RANGES.put(DataType.UNSIGNED_INTEGER, new MinMax(0, 4294967295L));
        // Long.MAX_VALUE minus Long.MIN_VALUE is 2^64 - 1, the largest unsigned 64-bit value,
        // which is too big for a long and so is built with BigInteger.
        RANGES.put(DataType.UNSIGNED_LONG,
                new MinMax(BigInteger.ZERO,
                        BigInteger.valueOf(Long.MAX_VALUE).subtract(BigInteger.valueOf(Long.MIN_VALUE))));
    }

    private static final class MinMax {
        final BigInteger min;
        final BigInteger max;

        MinMax(BigInteger min, BigInteger max) {
            this.min = min;
            this.max = max;
        }

        MinMax(long min, long max) {
            this(BigInteger.valueOf(min), BigInteger.valueOf(max));
        }
    }

    private Validators() {
    }

    /**
     * Leading and trailing whitespace does not count, so "  ab " passes with maxLength 2.
     */
    static boolean validateStringLength(final String value, final int maxLength) {
        return value.trim().length() <= maxLength;
    }

    /**
     * Both bounds are inclusive; a min above max throws rather than returning false.
     */
    static boolean validateNumberInRange(final BigInteger number, final BigInteger min, final BigInteger max) {
        if (min.compareTo(max) > 0) {
            throw new IllegalArgumentException("The minVelue is greater then the maxValue.");
        }
        return min.compareTo(number) <= 0 && max.compareTo(number) >= 0;
    }

    static boolean validateDataTypeInRange(String value, DataType type) {
        try {
            // Padded input is accepted after trimming, and fractional or non-numeric text yields
            // false; for example "40000" fails SHORT (max 32767) but passes UNSIGNED_SHORT (max
            // 65535).
            BigInteger number = new BigInteger(value.trim());
            MinMax mm = RANGES.get(type);
            return validateNumberInRange(number, mm.min, mm.max);

        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Moves date by offset whole days on a GMT calendar, then checks it lies within min..max
     * inclusive, so an offset of -1 tests the previous day.
     */
    static boolean validateDateInRange(Date date, int offset, Date min, Date max) {

        Calendar minCal = Calendar.getInstance(GMT);
        Calendar maxCal = Calendar.getInstance(GMT);
        Calendar cal = Calendar.getInstance(GMT);
        minCal.setTime(min);
        maxCal.setTime(max);
        cal.setTime(date);
        cal.add(Calendar.DATE, offset);
        return (minCal.compareTo(cal) <= 0 && maxCal.compareTo(cal) >= 0);
    }

    static boolean validateDate(String dateValue, String dateFormat) {
        String date = dateValue.trim();
        try {
            // An invalid pattern throws here and is caught as false; SimpleDateFormat parses
            // leniently and may stop after a prefix, so the parsed date is formatted back and must
            // equal the trimmed input exactly, rejecting trailing text, a one-digit month under
            // "MM", or a day past the month's end that leniency rolls over.
            DateFormat df = new SimpleDateFormat(dateFormat);
            Date parse = df.parse(date);
            String format = df.format(parse);
            return format.equals(date);
        }
        catch (Exception e) {
            return false;
        }
    }

    public static boolean validateDecimal(String string, Integer precision, Integer scale) {
        try {
            BigDecimal bd = new BigDecimal(string);
            // A null precision or scale skips the limits, so any parsable number passes; otherwise
            // "123.45" has precision 5 and scale 2, passing for (5, 2) but not (4, 2).
            if (precision == null || scale == null
                || (bd.precision() <= precision && bd.scale() <= scale)) {
                return true;
            }
        } catch (NumberFormatException e) {
            // do nothing
        }

        return false;
    }
}
