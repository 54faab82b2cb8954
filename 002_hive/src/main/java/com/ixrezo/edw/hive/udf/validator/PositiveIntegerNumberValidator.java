/*
 * Validator UDF for values validateDataTypeInRange accepts as DataType.UNSIGNED_INTEGER.
 */
package com.ixrezo.edw.hive.udf.validator;

public class PositiveIntegerNumberValidator extends AbstractNumberValidator {

	@Override
	protected DataType getDataType() {
		return DataType.UNSIGNED_INTEGER;
	}

}
