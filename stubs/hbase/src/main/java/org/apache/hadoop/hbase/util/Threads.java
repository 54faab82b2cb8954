// Stand-in for the HBase 0.94 client (no build for Hadoop 2 is served): tables are text files, see README.md.
package org.apache.hadoop.hbase.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class Threads {

	private Threads() {
	}

	/** Daemon threads named prefix-1, prefix-2, and so on. */
	public static ThreadFactory newDaemonThreadFactory(String prefix) {
		AtomicInteger count = new AtomicInteger();
		return runnable -> {
			Thread thread = new Thread(runnable, prefix + "-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		};
	}
}
