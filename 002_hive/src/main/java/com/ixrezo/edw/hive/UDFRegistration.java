/*
 * Loading this class registers two generic UDFs, first_value and row_number, in Hive's function
 * registry.
 */
package com.ixrezo.edw.hive;

import org.apache.hadoop.hive.ql.exec.FunctionRegistry;

public class UDFRegistration {

	static {
		FunctionRegistry.registerGenericUDF(false,"first_value",GenericUDFFirstValue.class);
		FunctionRegistry.registerGenericUDF(false,"row_number",GenericUDFRowNumber.class);
	}

}
