// Stand-in for the HBase 0.94 client (no build for Hadoop 2 is served): tables are text files, see README.md.
package org.apache.hadoop.hbase.client;

import java.io.File;

/** A connection to the tables under one root folder. */
public final class HConnection {

	final File rootDir;

	HConnection(File rootDir) {
		this.rootDir = rootDir;
	}
}
