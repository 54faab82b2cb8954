// Stand-in for the HBase 0.94 client (no build for Hadoop 2 is served): tables are text files, see README.md.
package org.apache.hadoop.hbase.client;

public class Get extends Query {

	final byte[] row;

	public Get(byte[] row) {
		this.row = row;
	}
}
