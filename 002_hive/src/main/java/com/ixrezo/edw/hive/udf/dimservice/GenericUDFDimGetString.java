/*
 * Hive function that fetches one column value from a type-1 dimension for a given row key and
 * returns it as text. initialize checks the arguments against four accepted layouts and then runs
 * base setup. evaluate reads the table name, row key and column name by position, copies them into
 * byte arrays and passes them to dimensionService.lookupType1. The byte result goes through
 * putToTextInstance together with a Text held by this UDF object. A null argument or an empty key
 * list returns null without a lookup.
 */
package com.ixrezo.edw.hive.udf.dimservice;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.io.Text;

@Description(name = GenericUDFDimGetString.UDF_NAME,
        value = "Perform lookups on dimension type-1 for specified column value.\n" +
                "Signatures:\n" +
                "string _FUNC_(string tableName, string|list<string> rowKey, string columnName)\n" +
                "string _FUNC_(string tableName, string|list<string> rowKey, string columnName, map<string, string> options)\n" +
                "Options:\n'cacheSize' - number of requests to cache." ,
        extended = "Full documentaion can be found on Confluence: https://wiki.example/x/fZOpGw")
public class GenericUDFDimGetString extends GenericDimensionUDF {

    final static String UDF_NAME = "exp_dim_get_string";

    /**
     * The layouts differ only in whether the key is one string or a list, and in whether an
     * options map follows the column name at index 3.
     */
    private final static TypeInfo [] ONE_ROW_KEY_COLUMN_SIGNATURE = {STRING, STRING, STRING};
    private final static TypeInfo [] SEVERAL_ROW_KEY_COLUMNS_SIGNATURE = {STRING, LIST_OF_STRINGS, STRING};
    private final static TypeInfo [] ONE_ROW_KEY_COLUMN_WITH_OPTIONS_SIGNATURE = {STRING, STRING, STRING, MAP_STRING_TO_STRING};
    private final static TypeInfo [] SEVERAL_ROW_KEY_COLUMNS_WITH_OPTIONS_SIGNATURE = {STRING, LIST_OF_STRINGS, STRING, MAP_STRING_TO_STRING};
    private final static TypeInfo[][] VALID_SIGNATURES = {ONE_ROW_KEY_COLUMN_SIGNATURE, SEVERAL_ROW_KEY_COLUMNS_SIGNATURE, ONE_ROW_KEY_COLUMN_WITH_OPTIONS_SIGNATURE, SEVERAL_ROW_KEY_COLUMNS_WITH_OPTIONS_SIGNATURE};

    // Note: using cached instance here helps avoid extra memory allocation for GenericUDF.evaluate() result
    private final Text cachedResultInstance = new Text();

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
        // Largest default of the three dimension functions, against 100000 for the dated
        // single-column lookup and 10000 for the whole-row one.
        return 1000000;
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
        // There is no date here; the column name is the third required value, and an empty key
        // list counts as missing.
        if (tableName != null && rowKeys != null && rowKeys.length != 0 && columnName != null) {
            final byte[] tableNameBytes = tableName.copyBytes();
            // Passing false sets this type-1 key apart from the type-2 functions, which pass true.
            final byte[] rowKeyBytes = constructRowKey(rowKeys, false);
            final byte[] columnNameBytes = columnName.copyBytes();
            // The lookup takes only raw bytes, so each Text argument is first copied to its exact
            // length.
            final byte[] lookupResult = dimensionService.lookupType1(tableNameBytes, rowKeyBytes, columnNameBytes);
            return putToTextInstance(cachedResultInstance, lookupResult);
        } else {
            return null;
        }
    }

    @Override
    public String getDisplayString(String[] children) {
        // Builds the text Hive shows for this call in query plans from the function name and the
        // child expressions.
        return getDisplayString(UDF_NAME, children);
    }

}
