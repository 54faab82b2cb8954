// Stand-in for the HBase 0.94 client (no build for Hadoop 2 is served): tables are text files, see README.md.
package org.apache.hadoop.hbase.client;

import org.apache.hadoop.hbase.filter.PrefixFilter;

/** Scans a whole table in row key order; caching changes nothing for local files. */
public class Scan extends Query {

	PrefixFilter filter;

	public void setCaching(int caching) {
	}

	public void setFilter(PrefixFilter filter) {
		this.filter = filter;
	}
}
