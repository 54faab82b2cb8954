/*
 * Validator UDF for values validateDataTypeInRange accepts as DataType.SHORT.
 */
package com.ixrezo.edw.hive.udf.validator;

public class ShortNumberValidator extends AbstractNumberValidator {

	@Override
	protected DataType getDataType() {
		return DataType.SHORT;
	}

}
