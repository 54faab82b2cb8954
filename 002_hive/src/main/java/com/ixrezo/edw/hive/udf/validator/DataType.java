/*
 * Data types that number validators pass to Validators.validateDataTypeInRange.
 */
package com.ixrezo.edw.hive.udf.validator;

public enum DataType {

	SHORT, UNSIGNED_SHORT, INTEGER, UNSIGNED_INTEGER, LONG, UNSIGNED_LONG;

}
