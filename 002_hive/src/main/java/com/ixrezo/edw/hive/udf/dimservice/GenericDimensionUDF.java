/*
 * Base for Hive GenericUDFs that look up values through a DimensionService. initialize copies the
 * argument inspectors and builds the service once. The service is wrapped in
 * DimensionServiceWithCache when the cache size is above zero; that size comes from a constant
 * options map in the last argument, or from the subclass default. Subclasses read their arguments
 * through helpers indexed like those inspectors, join key parts with '@' into one row key, and
 * wrap byte results in Text. A service set beforehand through setDimensionService is kept by
 * initialize.
 */
package com.ixrezo.edw.hive.udf.dimservice;

import java.util.Arrays;

import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.MapObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.StandardConstantMapObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StandardListObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StandardMapObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.LongObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.StringObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.WritableStringObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;

public abstract class GenericDimensionUDF extends GenericUDF {

	private final static byte[] ROW_KEY_VALUES_SEPARATOR = "@".getBytes();
	/**
	 * The constant map's writable value has Text keys, so the option name must be a Text to be
	 * found.
	 */
	private final static Text CACHE_SIZE_OPTION_NAME = new Text("cacheSize");
	
	protected final static TypeInfo STRING = TypeInfoFactory.stringTypeInfo;
	protected final static TypeInfo LIST_OF_STRINGS = TypeInfoFactory.getListTypeInfo(STRING);
	protected final static TypeInfo MAP_STRING_TO_STRING = TypeInfoFactory.getMapTypeInfo(STRING, STRING);
	protected final static TypeInfo LONG = TypeInfoFactory.longTypeInfo;
	
	protected final static WritableStringObjectInspector TEXT_OBJECT_INSPECTOR = 
			PrimitiveObjectInspectorFactory.writableStringObjectInspector;
	/**
	 * Its keys and values are Java Strings, which suits the Map<String, String> that the row
	 * lookups return.
	 */
	protected final static StandardMapObjectInspector MAP_STRING_STRING_OBJECT_INSPECTOR = 
	        ObjectInspectorFactory.getStandardMapObjectInspector(
	                PrimitiveObjectInspectorFactory.javaStringObjectInspector, 
	                PrimitiveObjectInspectorFactory.javaStringObjectInspector
	                );
	
	/**
	 * Index i describes DeferredObject i in evaluate. The helpers below depend on that order.
	 */
	protected ObjectInspector[] argumentObjectInspectors;
	
	protected DimensionService dimensionService;

	@Override
	public ObjectInspector initialize(ObjectInspector[] arguments) throws UDFArgumentException {
		this.argumentObjectInspectors = Arrays.copyOf(arguments, arguments.length);
		
		// getCacheSize runs before the preset check, so a non-constant options map is rejected
		// even when a service was already set.
		this.dimensionService = getDimensionService(getCacheSize(arguments));

		// subclasses are free to return usable result
		return null;
	}

	private DimensionService getDimensionService(int cacheSize) throws UDFArgumentException {
		// A service that is already present is kept, so a preset one or one from an earlier
		// initialize is reused.
		if (dimensionService != null) {
			return dimensionService;
		}
		
		if (cacheSize < 0) {
			throw new UDFArgumentException("Cache size can't be less than 0");
		}
		try {
			// A size of zero means lookups go straight to HBase without a cache.
			if (cacheSize > 0) {
				return new DimensionServiceWithCache(new HBaseDimensionService(), cacheSize);
			} else {
				return new HBaseDimensionService();
			}
		} catch (ZooKeeperConnectionException e) {
			// The error is rethrown unchecked because this method only declares
			// UDFArgumentException.
			throw new RuntimeException("Can't connect to HBase instance", e);
		}
	}
	
	int getCacheSize(ObjectInspector[] arguments) throws UDFArgumentException {
		// Options are only looked for in the last argument, which is recognized by being a map.
		ObjectInspector lastArgument = arguments[arguments.length - 1];
		if (lastArgument instanceof MapObjectInspector) {
			if (! (lastArgument instanceof StandardConstantMapObjectInspector)) {
				throw new UDFArgumentException("'options' argument should be constant.");
			}
			Object cacheSizeObject = getOptionValue((StandardConstantMapObjectInspector)lastArgument, CACHE_SIZE_OPTION_NAME);
			if (cacheSizeObject != null) {
				// The value is parsed as a decimal integer. For example, a cacheSize of "500"
				// gives 500. A negative value passes here and is rejected in getDimensionService,
				// while non-numeric text throws NumberFormatException.
				return Integer.parseInt(cacheSizeObject.toString());
			}
		}
		return getDefaultCacheSize();
	}
	
	static Object getOptionValue(StandardConstantMapObjectInspector constantMapObjectInspector, Text optionName) {
		return constantMapObjectInspector.getWritableConstantValue().get(optionName);
	}
	
	protected abstract int getDefaultCacheSize();

	protected Text getTextArgument(DeferredObject[] deferredObjects, int index) throws HiveException {
		// The argument is read as Hadoop Text through its stored inspector.
		return ((StringObjectInspector)this.argumentObjectInspectors[index]).getPrimitiveWritableObject(deferredObjects[index].get());
	}	
	
	protected LongWritable getLongArgument(DeferredObject[] deferredObjects, int index) throws HiveException {
		return (LongWritable)((LongObjectInspector)this.argumentObjectInspectors[index]).getPrimitiveWritableObject(deferredObjects[index].get());
	}	

	protected Text[] getTextArrayArgument(DeferredObject[] deferredObjects, int index) throws HiveException {
		// A single string key is treated as a one-element key list. A NULL key or list gives null,
		// which the callers answer with NULL.
		if (TypeInfoUtils.getTypeInfoFromObjectInspector(argumentObjectInspectors[index]).equals(STRING)) {
			Text rowKey = getTextArgument(deferredObjects, index);
			return rowKey == null ? null : new Text[] {rowKey};
		} else {
			// A NULL list has length -1.
			int length = ((StandardListObjectInspector)argumentObjectInspectors[index]).getListLength(deferredObjects[index].get());
			return length < 0 ? null : ((StandardListObjectInspector)argumentObjectInspectors[index]).getList(deferredObjects[index].get()).toArray(new Text[length]);
		}
	}
	
	/**
	 * A call is valid if it matches any one of the listed signatures exactly.
	 */
	protected static boolean isSignatureValid(ObjectInspector[] actualArguments, TypeInfo[] ... validSignatures) {
		for (TypeInfo[] validSignature : validSignatures) {
			if (signatureMatch(actualArguments, validSignature)) {
				return true;
			}
		}
		return false;
	}
	
	static boolean signatureMatch(ObjectInspector[] actualArguments, TypeInfo ... expectedArguments) {
		// Lengths must be equal, so an optional trailing argument needs its own signature.
		if (actualArguments.length != expectedArguments.length) {
			return false;
		}
		for (int i = 0; i < actualArguments.length; i++) {
			// Types must be equal, with no implicit conversion, so an int never matches a bigint.
			if (! TypeInfoUtils.getTypeInfoFromObjectInspector(actualArguments[i]).equals(expectedArguments[i])) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Joins the parts with '@'. For example, ["a","bc"] gives a length of (1+1)+(2+1)=5, which is
	 * cut to 4 for "a@bc" or kept at 5 for "a@bc@" when the flag is set. rowKeys must not be empty
	 * when the flag is false, or the length would be -1.
	 */
	protected static byte[] constructRowKey(Text[] rowKeys, boolean appendSeparatorToTheEnd) {
		int length = 0;
		for (Text rowKey : rowKeys) {
			// getLength is used because a Text's backing array can be longer than its content.
			length += rowKey.getLength() + ROW_KEY_VALUES_SEPARATOR.length;
		}
		if (!appendSeparatorToTheEnd) {
			length -= ROW_KEY_VALUES_SEPARATOR.length;
		}
		byte[] result = new byte[length];
		
		int offset = 0;
		for (int i = 0; i < rowKeys.length; i++) {
			Text rowKey = rowKeys[i];
			// A separator goes before every key except the first, even when the first is empty.
			if (i > 0) {
				Bytes.putBytes(result, offset, ROW_KEY_VALUES_SEPARATOR, 0, ROW_KEY_VALUES_SEPARATOR.length);
				offset += ROW_KEY_VALUES_SEPARATOR.length;
			}
			Bytes.putBytes(result, offset, rowKey.getBytes(), 0, rowKey.getLength());
			offset += rowKey.getLength();
		}
		if (appendSeparatorToTheEnd) {
			// With the flag set, the key ends in a separator after its last part.
			Bytes.putBytes(result, offset, ROW_KEY_VALUES_SEPARATOR, 0, ROW_KEY_VALUES_SEPARATOR.length);
		}
		return result;
	}
    
	/**
	 * Produces text such as "udf(a, b)" from the name and the rendered children.
	 */
	protected static String getDisplayString(String udfName, String[] children) {
		StringBuilder displayString = new StringBuilder();
		for (String child : children) {
			if (displayString.length() > 0) {
				displayString.append(", ");
			}
			displayString.append(child);
		}
		// Both inserts go at position 0, so "(" goes in first and the name then lands before it.
		return displayString
				.insert(0, "(")
				.insert(0, udfName)
				.append(")")
				.toString();
	}

	protected static Text putToTextInstance(Text textInstance, byte[] value) {
		// A null value becomes Hive NULL; otherwise the caller's Text instance is overwritten and
		// returned.
		if (value == null) {
			return null;
		}
		textInstance.set(value);
		return textInstance; 
	}

	protected static Text putToTextInstance(Text textInstance, DimensionService.LookupType2Result<byte[]> value) {
		if (value == null) {
			return null;
		}
		return putToTextInstance(textInstance, value.lookupResult);
	}
	
	/**
	 * This is package-private. It lets a service be supplied before initialize, which then keeps
	 * it.
	 */
	void setDimensionService(DimensionService dimensionService) {
		this.dimensionService = dimensionService;
	}
	
}
