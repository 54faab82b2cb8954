/*
 * Hive UDF that parses the value as a BigInteger and checks it with
 * Validators.validateNumberInRange against min and max bounds, which default to the full long
 * range. Because BigInteger has no size limit, a value beyond the long range still parses and is
 * then judged against the bounds.
 */
package com.ixrezo.edw.hive.udf.validator;

import java.math.BigInteger;

import org.apache.hadoop.io.BooleanWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;

public class NumberInRangeValidator extends AbstractValidator {

	@Override
	protected boolean validate(String value, Object[] validationParams) {
		Long min = Long.MIN_VALUE;
		Long max = Long.MAX_VALUE;

        if (validationParams != null && validationParams.length == 2) {
        	min = (Long)validationParams[0];
            max = (Long)validationParams[1];
		}

        boolean result = false;
        BigInteger number = null;
        try {
        	// A decimal, a space or a stray character throws NumberFormatException and leaves
        	// number null, so the result stays false. For example, "12.5" and " 12" fail, while
        	// "99999999999999999999" parses.
        	number = new BigInteger(value);
        } catch(NumberFormatException ex) {
        	result = false;
        }

        if (number != null) {
        	BigInteger minValue = BigInteger.valueOf(min.longValue());
        	BigInteger maxValue = BigInteger.valueOf(max.longValue());
        	result = Validators.validateNumberInRange(number, minValue, maxValue);
        }

        return result;
	}

	// **************************************************
    // *								     			    *
    // * broader implementations calling declared ones  *
    // * 										        *
    // **************************************************
	
	public Text evaluate(Text text, LongWritable min, LongWritable max, String validationSuccessMessage, String validationErrorMessage, BooleanWritable isNullAllowed) {
		// min and max must not be null, as get() is called on both.
		return evaluate(text, validationSuccessMessage, validationErrorMessage, isNullAllowed, new Object[] { Long.valueOf(min.get()), Long.valueOf(max.get()) });
	}

	public Text evaluate(Text text, LongWritable min, LongWritable max, String validationErrorMessage) {
		return evaluate(text, min, max, null, validationErrorMessage, new BooleanWritable(true));
	}

}
