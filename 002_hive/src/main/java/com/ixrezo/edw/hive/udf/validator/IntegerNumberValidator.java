/*
 * Validator UDF for values validateDataTypeInRange accepts as DataType.INTEGER.
 */
package com.ixrezo.edw.hive.udf.validator;

public class IntegerNumberValidator extends AbstractNumberValidator {

	@Override
	protected DataType getDataType() {
		return DataType.INTEGER;
	}

}
