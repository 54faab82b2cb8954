/*
 * Validator UDF for values validateDataTypeInRange accepts as DataType.UNSIGNED_LONG.
 */
package com.ixrezo.edw.hive.udf.validator;

public class PositiveLongNumberValidator extends AbstractNumberValidator {

	@Override
	protected DataType getDataType() {
		return DataType.UNSIGNED_LONG;
	}

}
