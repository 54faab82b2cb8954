// Stand-in for the HBase 0.94 client (no build for Hadoop 2 is served): tables are text files, see README.md.
package org.apache.hadoop.hbase.filter;

import java.util.Arrays;

/** Passes the rows whose key starts with the prefix. */
public class PrefixFilter {

	private final byte[] prefix;

	public PrefixFilter(byte[] prefix) {
		this.prefix = prefix;
	}

	public boolean matches(byte[] row) {
		// A null prefix throws, unlike HBase.
		return row.length >= prefix.length && Arrays.equals(row, 0, prefix.length, prefix, 0, prefix.length);
	}
}
