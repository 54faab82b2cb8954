package com.ixrezo.edw.hive.udf.validator;

import org.apache.hadoop.hive.ql.exec.UDF;
import org.apache.hadoop.io.BooleanWritable;
import org.apache.hadoop.io.Text;

public abstract class AbstractValidator extends UDF {

	/**
	 * Code for every particular validator. This method is invoked when null value is not passed. If null is passed,
	 * result of validation is <code>true</code> if isNullAllowed flag is enabled.
	 *
	 * @param value value to be validated
	 * @param validationParams array of validation parameters for specific validator
	 * @return true if the validation passes, false otherwise
	 */
	protected abstract boolean validate(String value, Object[] validationParams);

	/**
	 * Called everytime you call particular public evaluate() method.
	 *
	 * @param text value to be validated
	 * @param isNullAllowed give true if null values are allowed or not
	 * @param validationSuccessMessage custom text message, that version of particular validator surely recognizes, can be null
	 * @param validationErrorMessage custom text message, that version of particular validator will return, can be null.
	 * 										If null is given, return value will be "FAILED"
	 * @param validationParams validation parameters of particular validator
	 * @return the text representing resulting validation message
	 */
	protected Text evaluate(Text text, String validationSuccessMessage, String validationErrorMessage, BooleanWritable isNullAllowed, Object[] validationParams) {

		// Null input fails unless isNullAllowed is true.
		boolean validationResult = false;

		if (isNull(text)) {
			if(isNullAllowed.get()) {
				validationResult = true;
			}
		} else {
			validationResult = validate(text.toString(), validationParams);
		}

		// Success yields empty text unless a success message is given; failure defaults to
		// "FAILED".
		return validationResult ?
				(validationSuccessMessage == null ? new Text() : new Text(validationSuccessMessage)) :
				(validationErrorMessage == null ? new Text("FAILED") : new Text(validationErrorMessage));
	}

	public Text evaluate(Text text, String validationSuccessMessage, String validationErrorMessage, BooleanWritable isNullAllowed) {
		return evaluate(text, validationSuccessMessage, validationErrorMessage, isNullAllowed, null);
	}

	/**
	 * Overloads without the flag treat null input as valid.
	 */
	public Text evaluate(Text text, String validationSuccessMessage, String validationErrorMessage) {
		return evaluate(text, validationSuccessMessage, validationErrorMessage, new BooleanWritable(true));
	}

	public Text evaluate(Text text, String validationErrorMessage, BooleanWritable isNullAllowed) {
		return evaluate(text, null, validationErrorMessage, isNullAllowed);
	}

	public Text evaluate(Text text, String validationErrorMessage) {
		return evaluate(text, validationErrorMessage, new BooleanWritable(true));
	}

	public Text evaluate(Text text) {
		return evaluate(text, null);
	}

	protected boolean isNull(Text text) {
		// Null, empty and whitespace-only text all count as null.
		return text == null || text.getLength() == 0 || text.toString().trim().isEmpty();
	}

}
