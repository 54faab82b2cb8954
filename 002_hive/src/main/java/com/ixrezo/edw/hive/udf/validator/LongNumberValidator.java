/*
 * Validator UDF for values validateDataTypeInRange accepts as DataType.LONG.
 */
package com.ixrezo.edw.hive.udf.validator;

public class LongNumberValidator extends AbstractNumberValidator {

	@Override
	protected DataType getDataType() {
		return DataType.LONG;
	}

}
