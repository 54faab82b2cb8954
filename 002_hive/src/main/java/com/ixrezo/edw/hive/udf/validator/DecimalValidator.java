/*
 * Hive UDF that checks a value with Validators.validateDecimal against a precision and scale
 * passed as a two-element parameter array.
 */
package com.ixrezo.edw.hive.udf.validator;

import org.apache.hadoop.io.BooleanWritable;
import org.apache.hadoop.io.Text;

public class DecimalValidator extends AbstractValidator {

	@Override
	protected boolean validate(String value, Object[] validationParams) {
		Integer precision = null;
		Integer scale = null;
		
        // The inherited overloads pass no parameters, so precision and scale reach validateDecimal
        // as null and its own handling of null applies.
        if (validationParams != null && validationParams.length == 2) {
        	precision = (Integer)validationParams[0];
            scale = (Integer)validationParams[1];
		}

		return Validators.validateDecimal(value, precision, scale);
	}

	// **************************************************
    // *								     			    *
    // * broader implementations calling declared ones  *
    // * 										        *
    // **************************************************
	
	public Text evaluate(Text text, int precision, int scale, String validationSuccessMessage, String validationErrorMessage, BooleanWritable isNullAllowed) {
		// Boxes the int arguments because validate casts the parameters back to Integer.
		return evaluate(text, validationSuccessMessage, validationErrorMessage, isNullAllowed, new Object[] { Integer.valueOf(precision), Integer.valueOf(scale) });
	}

	public Text evaluate(Text text, int precision, int scale, String validationErrorMessage) {
		return evaluate(text, precision, scale, null, validationErrorMessage, new BooleanWritable(true));
	}

}
