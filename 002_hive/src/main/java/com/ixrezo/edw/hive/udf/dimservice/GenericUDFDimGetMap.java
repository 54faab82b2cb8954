/*
 * Hive function that returns one dimension row as map<string, string>, using a type-1 lookup by
 * table name and row key. The row key is either one string or a list of strings joined with '@'.
 * initialize accepts four argument shapes, the optional third argument being a constant options
 * map, and it returns a map inspector. evaluate answers NULL when the table or key is null or the
 * key list is empty. Otherwise it returns whatever the service's whole-row lookup gives.
 */
package com.ixrezo.edw.hive.udf.dimservice;

import java.util.Map;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.io.Text;

@Description(
		name = GenericUDFDimGetMap.UDF_NAME,
		value = "Perform lookups on dimension type-1 for the whole row.\n"
				+ "Signatures:\n"
				+ "map<string, string> _FUNC_(string tableName, string|list<string> rowKey)\n"
				+ "map<string, string> _FUNC_(string tableName, string|list<string> rowKey, map<string, string> options)\n"
				+ "Options:\n"
				+ "'cacheSize' - number of requests to cache.",
		extended = "Full documentaion can be found on Confluence: https://docs.example/x/dimension-udfs"
		)
public class GenericUDFDimGetMap extends GenericDimensionUDF {
	
	final static String UDF_NAME = "exp_dim_get_map";

	private static final TypeInfo[] ONE_ROW_KEY_COLUMN_SIGNATURE = new TypeInfo[] {STRING, STRING};
	private static final TypeInfo[] SEVERAL_ROW_KEY_COLUMNS_SIGNATURE = new TypeInfo[] {STRING, LIST_OF_STRINGS};
	private static final TypeInfo[] ONE_ROW_KEY_COLUMN_WITH_OPTIONS_SIGNATURE = new TypeInfo[] {STRING, STRING, MAP_STRING_TO_STRING};
	private static final TypeInfo[] SEVERAL_ROW_KEY_COLUMNS_WITH_OPTIONS_SIGNATURE = new TypeInfo[] {STRING, LIST_OF_STRINGS, MAP_STRING_TO_STRING};

	/**
	 * A call must match one of these exactly; the options map is only allowed as the third
	 * argument.
	 */
	private static final TypeInfo[][] VALID_SIGNATURES = new TypeInfo[][] {
		ONE_ROW_KEY_COLUMN_SIGNATURE,
		SEVERAL_ROW_KEY_COLUMNS_SIGNATURE,
        ONE_ROW_KEY_COLUMN_WITH_OPTIONS_SIGNATURE,
        SEVERAL_ROW_KEY_COLUMNS_WITH_OPTIONS_SIGNATURE,
	};

	@Override
	public ObjectInspector initialize(ObjectInspector[] arguments) throws UDFArgumentException {
		if (isSignatureValid(arguments, VALID_SIGNATURES)) {
			super.initialize(arguments);
			// This matches the Java-string map that evaluate returns.
			return MAP_STRING_STRING_OBJECT_INSPECTOR; 
		} else {
			throw new UDFArgumentException("Wrong " + UDF_NAME + " invocation signature. " +
					"Please refer to `DESCRIBE FUNCTION " + UDF_NAME + ";`");
		}
	}

	@Override
	protected int getDefaultCacheSize() {
		// With no cacheSize option, up to 100000 requests are cached, so lookups are cached by
		// default.
		return 100000;
	}
	
	@Override
	public Map<String, String> evaluate(DeferredObject[] arguments) throws HiveException {
		assert argumentObjectInspectors.length == arguments.length;
		
		Text tableName = getTextArgument(arguments, 0);
		Text[] rowKeys = getTextArrayArgument(arguments, 1);

		// The empty-list check also keeps constructRowKey from receiving an empty array.
		if (tableName == null || rowKeys == null || rowKeys.length == 0) {
			return null;
		}

		// copyBytes trims the array to its content length. The cache compares whole arrays, so
		// stray trailing bytes would split equal keys.
		byte[] tableNameBytes = tableName.copyBytes();
		// There is no trailing separator, so ["a","b"] gives the exact row key "a@b".
		byte[] rowKeyBytes = constructRowKey(rowKeys, false);

		return dimensionService.lookupType1(tableNameBytes, rowKeyBytes);
	}

	@Override
	public String getDisplayString(String[] children) {
		// For example, this gives "exp_dim_get_map(t, k)".
		return getDisplayString(UDF_NAME, children);
	}

}
