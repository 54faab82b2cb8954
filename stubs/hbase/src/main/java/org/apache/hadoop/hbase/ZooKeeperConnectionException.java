// Stand-in for the HBase 0.94 client (no build for Hadoop 2 is served): tables are text files, see README.md.
package org.apache.hadoop.hbase;

import java.io.IOException;

public class ZooKeeperConnectionException extends IOException {

	private static final long serialVersionUID = 1L;

	public ZooKeeperConnectionException(String message) {
		super(message);
	}
}
