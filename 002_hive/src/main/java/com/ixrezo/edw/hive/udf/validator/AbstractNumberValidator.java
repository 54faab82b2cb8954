/*
 * Delegates each check to Validators.validateDataTypeInRange with the DataType a subclass returns,
 * ignoring any validation parameters.
 */
package com.ixrezo.edw.hive.udf.validator;

public abstract class AbstractNumberValidator extends AbstractValidator {

	@Override
	protected boolean validate(String value, Object[] validationParams) {
		return Validators.validateDataTypeInRange(value, getDataType());
	}

	protected abstract DataType getDataType();

}
