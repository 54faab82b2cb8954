// Stand-in for the HBase 0.94 client (no build for Hadoop 2 is served): tables are text files, see README.md.
package org.apache.hadoop.hbase.client;

/**
 * No next(), unlike HBase.
 */
public interface ResultScanner extends Iterable<Result> {

	/** The rows are read into memory when the scanner opens, so there is nothing to release. */
	default void close() {
	}
}
