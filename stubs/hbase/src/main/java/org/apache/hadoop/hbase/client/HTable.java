// Stand-in for the HBase 0.94 client (no build for Hadoop 2 is served): tables are text files, see README.md.
package org.apache.hadoop.hbase.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;

/**
 * A table read from the file of its name under the root folder: a line per cell, with row, family,
 * qualifier and value separated by tabs, and bytes written as \xNN where they are not printable.
 */
public class HTable {

	private final NavigableMap<byte[], Result> rows = new TreeMap<>(Result.ORDER);

	public HTable(byte[] tableName, HConnection connection, ExecutorService pool) throws IOException {
		// The pool is ignored; HBase runs batch calls on it.
		File file = new File(connection.rootDir, new String(tableName, StandardCharsets.UTF_8));
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String[] cell = line.split("\t", 4);
			if (cell.length == 4) {
				byte[] row = unescape(cell[0]);
				rows.computeIfAbsent(row, Result::new).put(unescape(cell[1]), unescape(cell[2]), unescape(cell[3]));
			}
		}
	}

	static byte[] unescape(String text) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < text.length(); i++) {
			if (text.startsWith("\\x", i) && i + 4 <= text.length()) {
				bytes.write(Integer.parseInt(text.substring(i + 2, i + 4), 16));
				i += 3;
			} else {
				bytes.writeBytes(String.valueOf(text.charAt(i)).getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	public Result get(Get get) {
		Result row = rows.get(get.row);
		return row == null ? new Result(get.row) : row.select(get);
	}

	/** The rows that pass the filter, in row key order, with the cells that the scan asks for. */
	public ResultScanner getScanner(Scan scan) {
		List<Result> found = new ArrayList<>();
		for (Result row : rows.values()) {
			Result selected = row.select(scan);
			if (!selected.isEmpty() && (scan.filter == null || scan.filter.matches(selected.getRow()))) {
				found.add(selected);
			}
		}
		return found::iterator;
	}

	/**
	 * Does nothing, unlike HBase, which flushes buffered puts here.
	 */
	public void close() throws IOException {
	}
}
