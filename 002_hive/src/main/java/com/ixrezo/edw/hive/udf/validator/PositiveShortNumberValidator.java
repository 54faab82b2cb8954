/*
 * Validator UDF for values validateDataTypeInRange accepts as DataType.UNSIGNED_SHORT.
 */
package com.ixrezo.edw.hive.udf.validator;

public class PositiveShortNumberValidator extends AbstractNumberValidator {

	@Override
	protected DataType getDataType() {
		return DataType.UNSIGNED_SHORT;
	}

}
