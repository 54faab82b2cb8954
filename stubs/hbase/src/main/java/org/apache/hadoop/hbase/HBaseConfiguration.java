// Stand-in for the HBase 0.94 client (no build for Hadoop 2 is served): tables are text files, see README.md.
package org.apache.hadoop.hbase;

import org.apache.hadoop.conf.Configuration;

public final class HBaseConfiguration {

	private HBaseConfiguration() {
	}

	/** A Hadoop configuration with hbase-site.xml from the class path added. */
	public static Configuration create() {
		Configuration conf = new Configuration();
		// No hbase-default.xml, unlike HBase.
		conf.addResource("hbase-site.xml");
		return conf;
	}
}
