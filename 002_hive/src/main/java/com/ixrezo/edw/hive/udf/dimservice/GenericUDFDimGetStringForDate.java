/*
 * Hive function that fetches one column value from a type-2 dimension as of a given time and
 * returns it as text. initialize accepts four argument layouts (the key as a string or a list,
 * plus an optional trailing options map) and then runs base setup. evaluate reads the table, key,
 * column and effective date by position, copies the text into byte arrays and converts the date
 * from seconds to milliseconds. It then calls dimensionService.lookupType2 with the column name
 * and hands the result object to putToTextInstance together with a Text held by this UDF. Any null
 * argument or an empty key list yields null before a lookup.
 */
package com.ixrezo.edw.hive.udf.dimservice;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;

@Description(name = GenericUDFDimGetStringForDate.UDF_NAME,
        value = "Perform lookups on dimension type-2 for specified column value.\n" +
                "Signatures:\n" +
                "string _FUNC_(string tableName, string|list<string> rowKey, string columnName, bigint effectiveDate)\n" +
                "string _FUNC_(string tableName, string|list<string> rowKey, string columnName, bigint effectiveDate, map<string, string> options)\n" +
                "Options:\n'cacheSize' - number of requests to cache." ,
        extended = "Full documentaion can be found on Confluence: https://wiki.example/x/fZOpGw")
public class GenericUDFDimGetStringForDate extends GenericDimensionUDF {
    final static String UDF_NAME = "exp_dim_get_string_for_date";

    // Note: using cached instance here helps avoid extra memory allocation for GenericUDF.evaluate() result
    private final Text cachedResultInstance = new Text();

    /**
     * The bigint effective date sits at index 3, after the column name, and the options map, when
     * present, sits at index 4.
     */
    private final static TypeInfo [] ONE_ROW_KEY_COLUMN_SIGNATURE = {STRING, STRING, STRING, LONG};
    private final static TypeInfo [] SEVERAL_ROW_KEY_COLUMNS_SIGNATURE = {STRING, LIST_OF_STRINGS, STRING, LONG};
    private final static TypeInfo [] ONE_ROW_KEY_COLUMN_OPTIONS_SIGNATURE = {STRING, STRING, STRING, LONG, MAP_STRING_TO_STRING};
    private final static TypeInfo [] SEVERAL_ROW_KEY_COLUMNS_WITH_OPTIONS_SIGNATURE = {STRING, LIST_OF_STRINGS, STRING, LONG, MAP_STRING_TO_STRING};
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
        if (isSignatureValid(arguments, VALID_SIGNATURES)) {
            super.initialize(arguments);
            return TEXT_OBJECT_INSPECTOR;
        } else {
            throw new UDFArgumentException("Wrong " + UDF_NAME + " invocation signature. Please refer to `DESCRIBE FUNCTION " + UDF_NAME + ";`");
        }
    }

    @Override
    protected int getDefaultCacheSize() {
        // Sits between the type-1 single-column default of 1000000 and the whole-row type-2
        // default of 10000.
        return 100000;
    }

    /**
     * Main method handling the UDF logic
     *
     * @param arguments
     * @return string value
     * @throws HiveException
     */
    @Override
    public Text evaluate(DeferredObject[] arguments) throws HiveException {
        assert argumentObjectInspectors.length == arguments.length;
        final Text tableName = getTextArgument(arguments, 0);
        final Text[] rowKeys = getTextArrayArgument(arguments, 1);
        final Text columnName = getTextArgument(arguments, 2);
        final LongWritable effectiveDate = getLongArgument(arguments, 3);
        // All four values are required; a null in any of them, or a key list with no elements,
        // skips the lookup entirely.
        if (tableName != null && rowKeys != null && rowKeys.length != 0 && columnName != null && effectiveDate != null) {
            final byte[] tableNameBytes = tableName.copyBytes();
            // Passes true, as the whole-row type-2 lookup does, while the type-1
            // exp_dim_get_string passes false.
            final byte[] rowKeyBytes = constructRowKey(rowKeys, true);
            final byte[] columnNameBytes = columnName.copyBytes();
            final long effectiveDateUnixTimestamp = effectiveDate.get();
            // Seconds to milliseconds: for example, 86400, one day after the epoch, becomes
            // 86400000.
            final long effectiveDateJavaTimestamp = effectiveDateUnixTimestamp * 1000L;
            // This overload takes the column name as well and gives a result that wraps a byte
            // array rather than a row map.
            final DimensionService.LookupType2Result<byte[]> lookupResult =
                    dimensionService.lookupType2(tableNameBytes, rowKeyBytes, columnNameBytes, effectiveDateJavaTimestamp);
            // The whole result object is passed on, not its inner bytes, so unwrapping it is left
            // to this putToTextInstance overload.
            return putToTextInstance(cachedResultInstance, lookupResult);
        } else {
            return null;
        }
    }

    @Override
    public String getDisplayString(String[] children) {
        return getDisplayString(UDF_NAME, children);
    }
}
