/*
 * Hive UDF that accepts only a strict yyyy-MM-dd date and passes it, with an integer offset and a
 * min/max date range, to Validators.validateDateInRange. The evaluate overloads pack offset,
 * minDate and maxDate into a three-element parameter array. Any element left null keeps its
 * default: a zero offset or the widest range.
 */
package com.ixrezo.edw.hive.udf.validator;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.hadoop.io.BooleanWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;

public class DateOffsetValidator extends AbstractValidator {

	@Override
	protected boolean validate(String value, Object[] validationParams) {
		int offset = 0;
		String minDate = "0001-01-01";
		String maxDate = "9999-12-31";
		
        // Parameters are read only when exactly three are passed; the inherited overloads pass
        // null, so all defaults apply.
        if (validationParams != null && validationParams.length == 3) {
        	if (validationParams[0] != null) {
        		offset = ((IntWritable)validationParams[0]).get();
        	}
        	if (validationParams[1] != null) {
        		minDate = ((Text)validationParams[1]).toString();
        	}
        	if (validationParams[2] != null) {
        		maxDate = ((Text)validationParams[2]).toString();
        	}
		}

        boolean validationResult = false;
        
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Strict, so an out-of-range month or day fails instead of rolling into a real date.
        format.setLenient(false);
        Date min = null;
        Date max = null;

        try {
            min = format.parse(minDate.toString());
            max = format.parse(maxDate.toString());
		} catch (ParseException ex) {
			// A min or max date that does not parse is a caller error, so it throws instead of
			// simply failing the value.
			throw new IllegalArgumentException(ex);
		}

        // Parsing with a ParsePosition returns null instead of throwing, and moves the index past
        // the last character consumed, which the check below relies on.
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(value.toString(), position);
        // Characters left after the date, or no date at all, make the value malformed, so it fails.
        if (date != null && position.getIndex() == value.length()) {
            validationResult = Validators.validateDateInRange(date, offset, min, max);
        }
		
		return validationResult;
	}

	// **************************************************
    // *								     			    *
    // * broader implementations calling declared ones  *
    // * 										        *
    // **************************************************
	
	public Text evaluate(Text value, IntWritable offset, Text minDate, Text maxDate, String validationSuccessMessage, String validationErrorMessage, BooleanWritable isNullAllowed) {
		return evaluate(value, validationSuccessMessage, validationErrorMessage, isNullAllowed, new Object[] { offset, minDate, maxDate });
	}
	
	public Text evaluate(Text value, IntWritable offset, String validationErrorMessage) {
		// Uses the widest range explicitly and allows null values.
		return evaluate(value, offset, new Text("0001-01-01"), new Text("9999-12-31"), null, validationErrorMessage, new BooleanWritable(true));
	}

}
