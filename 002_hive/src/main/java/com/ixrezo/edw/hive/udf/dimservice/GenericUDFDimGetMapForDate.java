/*
 * Hive function that looks up a whole row of a type-2 dimension as of a given time and returns it
 * as a map from string to string. initialize accepts only the argument layouts in
 * VALID_SIGNATURES, then runs base class setup and declares a map result. evaluate reads the table
 * name, row key and effective date by position, turns them into byte arrays and a millisecond
 * timestamp, and asks dimensionService.lookupType2 for the row. A null argument or an empty key
 * list yields null and makes no lookup.
 */
package com.ixrezo.edw.hive.udf.dimservice;

import java.util.Map;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;

@Description(name = GenericUDFDimGetMapForDate.UDF_NAME,
        value = "Perform lookups on dimension type-2 for the whole row.\n" +
                "Signatures:\n" +
                "map<string, string> _FUNC_(string tableName, string|list<string> rowKey, bigint effectiveDate)\n" +
                "map<string, string> _FUNC_(string tableName, string|list<string> rowKey, bigint effectiveDate, map<string, string> options)\n" +
                "Options:\n'cacheSize' - number of requests to cache." ,
        extended = "Full documentaion can be found on Confluence: https://wiki.example/x/fZOpGw")
public class GenericUDFDimGetMapForDate extends GenericDimensionUDF {
    final static String UDF_NAME = "exp_dim_get_map_for_date";

    /**
     * Argument layouts by position: table name, then the row key as one string or a list of
     * strings, then the effective date as bigint, with an optional string map of options last.
     */
    private final static TypeInfo [] ONE_ROW_KEY_COLUMN_SIGNATURE = {STRING, STRING, LONG};
    private final static TypeInfo [] SEVERAL_ROW_KEY_COLUMNS_SIGNATURE = {STRING, LIST_OF_STRINGS, LONG};
    private final static TypeInfo [] ONE_ROW_KEY_COLUMN_OPTIONS_SIGNATURE = {STRING, STRING, LONG, MAP_STRING_TO_STRING};
    private final static TypeInfo [] SEVERAL_ROW_KEY_COLUMNS_WITH_OPTIONS_SIGNATURE = {STRING, LIST_OF_STRINGS, LONG, MAP_STRING_TO_STRING};
    private final static TypeInfo[][] VALID_SIGNATURES = {ONE_ROW_KEY_COLUMN_SIGNATURE, SEVERAL_ROW_KEY_COLUMNS_SIGNATURE, ONE_ROW_KEY_COLUMN_OPTIONS_SIGNATURE, SEVERAL_ROW_KEY_COLUMNS_WITH_OPTIONS_SIGNATURE};

    /**
     * Method to initialize and verify list of UDF arguments
     *
     * @param arguments
     * @return the ObjectInspector that can be used to inspect the result of the function.
     * @throws UDFArgumentException
     */
    @Override
    public ObjectInspector initialize(ObjectInspector[] arguments) throws UDFArgumentException {
        // Base setup runs only once the types match, so a bad call fails here with a message
        // pointing to DESCRIBE FUNCTION rather than later, during evaluation.
        if (isSignatureValid(arguments, VALID_SIGNATURES)) {
            super.initialize(arguments);
            return MAP_STRING_STRING_OBJECT_INSPECTOR;
        } else {
            throw new UDFArgumentException("Wrong " + UDF_NAME + " invocation signature. Please refer to `DESCRIBE FUNCTION " + UDF_NAME + ";`");
        }
    }

    @Override
    protected int getDefaultCacheSize() {
        // Default cache size reported to the base class; each dimension function sets its own:
        // 10000 here, 1000000 for exp_dim_get_string and 100000 for exp_dim_get_string_for_date.
        return 10000;
    }

    /**
     * Main method handling the UDF logic
     *
     * @param arguments
     * @return map of string values
     * @throws HiveException
     */
    @Override
    public Map<String, String> evaluate(DeferredObject[] arguments) throws HiveException {
        // Checked only when the JVM runs with assertions enabled; otherwise a length mismatch goes
        // unnoticed here.
        assert argumentObjectInspectors.length == arguments.length;
        final Text tableName = getTextArgument(arguments, 0);
        final Text[] rowKeys = getTextArrayArgument(arguments, 1);
        final LongWritable effectiveDate = getLongArgument(arguments, 2);
        // An empty list of key parts is treated like a null key: no lookup is made and the result
        // is null.
        if (tableName != null && rowKeys != null && rowKeys.length != 0 && effectiveDate != null) {
            // Text.copyBytes copies only the valid length of the backing buffer, so stale trailing
            // bytes never reach the lookup key.
            final byte[] tableNameBytes = tableName.copyBytes();
            final byte[] rowKeyBytes = constructRowKey(rowKeys, true);
            final long effectiveDateUnixTimestamp = effectiveDate.get();
            // The argument is read as Unix seconds and scaled to Java milliseconds, e.g.
            // 1700000000 becomes 1700000000000.
            final long effectiveDateJavaTimestamp = effectiveDateUnixTimestamp * 1000L;
            final DimensionService.LookupType2Result<Map<String, String>> lookupResult =
                    dimensionService.lookupType2(tableNameBytes, rowKeyBytes, effectiveDateJavaTimestamp);
            // A null result object from the lookup is returned as null; otherwise the row map
            // inside it is returned.
            return lookupResult != null ? lookupResult.lookupResult : null;
        } else {
            return null;
        }
    }

    @Override
    public String getDisplayString(String[] children) {
        return getDisplayString(UDF_NAME, children);
    }

}
