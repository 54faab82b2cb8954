/*
 * Declares lookups of dimension values by table and row key. Type-1 lookups return one column's
 * bytes or a whole row as a map, while type-2 lookups also take an effective timestamp.
 */
package com.ixrezo.edw.hive.udf.dimservice;

import java.util.Map;

interface DimensionService {

	byte[] lookupType1(byte[] tableName, byte[] rowKey, byte[] columnName);
	
	Map<String, String> lookupType1(byte[] tableName, byte[] rowKey);
	
	LookupType2Result<byte[]> lookupType2(byte[] tableName, byte[] rowKeyPrefix, byte[] columnName, long effectiveTimestamp);
	
    LookupType2Result<Map<String, String>> lookupType2(byte[] tableName, byte[] rowKeyPrefix, long effectiveTimestamp);

    /**
     * Holds a type-2 value with its validity range. The caching service treats both ends of that
     * range as inclusive.
     */
    class LookupType2Result<T>  {

		public T lookupResult;
		public long startDate;
		public long endDate;

	}
	
}
