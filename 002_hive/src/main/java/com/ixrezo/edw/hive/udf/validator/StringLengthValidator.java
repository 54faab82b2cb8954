/*
 * Hive UDF that checks a value with Validators.validateStringLength against a maximum length
 * passed as the single validation parameter.
 */
package com.ixrezo.edw.hive.udf.validator;

import org.apache.hadoop.io.BooleanWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;

public class StringLengthValidator extends AbstractValidator {

	@Override
	protected boolean validate(String value, Object[] validationParams) {
		// Without a parameter, the limit defaults to the value's own length, so the inherited
		// overloads compare the string with itself.
		Integer maxLength = value.length();
        if (validationParams != null && validationParams.length == 1) {
        	maxLength = (Integer)validationParams[0];
		}

        return Validators.validateStringLength(value, maxLength);
	}
	
	// **************************************************
    // *								     			    *
    // * broader implementations calling declared ones  *
    // * 										        *
    // **************************************************
	
	public Text evaluate(Text text, IntWritable maxLength, String validationSuccessMessage, String validationErrorMessage, BooleanWritable isNullAllowed) {
		// maxLength must not be null; its value is boxed because validate casts the parameter back
		// to Integer.
		return evaluate(text, validationSuccessMessage, validationErrorMessage, isNullAllowed, new Object[] { Integer.valueOf(maxLength.get()) });
	}

	public Text evaluate(Text text, IntWritable maxLength, String validationErrorMessage) {
		return evaluate(text, maxLength, null, validationErrorMessage, new BooleanWritable(true));
	}

}
