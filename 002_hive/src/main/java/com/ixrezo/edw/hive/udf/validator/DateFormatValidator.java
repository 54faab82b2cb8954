/*
 * Hive UDF that checks a value against a date pattern via Validators.validateDate. The pattern is
 * yyyyMMdd unless the evaluate overloads below supply one as the single validation parameter.
 */
package com.ixrezo.edw.hive.udf.validator;

import org.apache.hadoop.io.BooleanWritable;
import org.apache.hadoop.io.Text;

public class DateFormatValidator extends AbstractValidator {

	@Override
	protected boolean validate(String value, Object[] validationParams) {
		// Applies when no parameter array is given, which happens with the inherited evaluate
		// overloads because they pass null.
		String dateFormat = "yyyyMMdd";
		if (validationParams != null && validationParams.length == 1) {
			dateFormat = (String)validationParams[0];
		}
		return Validators.validateDate(value, dateFormat);
	}

	// **************************************************
    // *								     			    *
    // * broader implementations calling declared ones  *
    // * 										        *
    // **************************************************
	
	public Text evaluate(Text value, Text dateFormat, String validationSuccessMessage, String validationErrorMessage, BooleanWritable isNullAllowed) {
		// dateFormat must not be null: toString() is called on it here, before the value is even
		// checked for null.
		return evaluate(value, validationSuccessMessage, validationErrorMessage, isNullAllowed, new Object[] { dateFormat.toString() });
	}

	public Text evaluate(Text value, Text dateFormat, String validationErrorMessage) {
		return evaluate(value, dateFormat, null, validationErrorMessage, new BooleanWritable(true));
	}
	
	public Text evaluate(Text value, Text dateFormat) {
		return evaluate(value, dateFormat, null, null, new BooleanWritable(true));
	}
	
}
