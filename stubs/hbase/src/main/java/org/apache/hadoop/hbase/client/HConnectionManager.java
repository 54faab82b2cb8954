// Stand-in for the HBase 0.94 client (no build for Hadoop 2 is served): tables are text files, see README.md.
package org.apache.hadoop.hbase.client;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;

public final class HConnectionManager {

	private HConnectionManager() {
	}

	/** Connects to the local folder that hbase.rootdir names, which must exist. */
	public static HConnection getConnection(Configuration conf) throws ZooKeeperConnectionException {
		String root = conf.get("hbase.rootdir");
		File dir = root == null ? null : new File(new Path(root).toUri().getPath());
		if (dir == null || !dir.isDirectory()) {
			throw new ZooKeeperConnectionException("No HBase root folder: " + root);
		}
		return new HConnection(dir);
	}
}
