// Stand-in for the HBase 0.94 client (no build for Hadoop 2 is served): tables are text files, see README.md.
package org.apache.hadoop.hbase.client;

import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.TreeSet;

/** The families and columns that a Get or Scan asks for; none means all. */
abstract class Query {

	/** A family mapped to null asks for the whole family. */
	final NavigableMap<byte[], NavigableSet<byte[]>> familyMap = new TreeMap<>(Result.ORDER);

	public void addFamily(byte[] family) {
		familyMap.put(family, null);
	}

	public void addColumn(byte[] family, byte[] qualifier) {
		// HBase would narrow a whole family here.
		if (!familyMap.containsKey(family) || familyMap.get(family) != null) {
			familyMap.computeIfAbsent(family, f -> new TreeSet<>(Result.ORDER)).add(qualifier);
		}
	}
}
