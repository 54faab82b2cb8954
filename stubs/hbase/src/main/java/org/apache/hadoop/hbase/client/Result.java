// Stand-in for the HBase 0.94 client (no build for Hadoop 2 is served): tables are text files, see README.md.
package org.apache.hadoop.hbase.client;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.TreeMap;

/** The cells of one row, by family and qualifier. */
public class Result {

	/** HBase orders keys and names as unsigned bytes. */
	static final Comparator<byte[]> ORDER = Arrays::compareUnsigned;

	private final byte[] row;
	private final NavigableMap<byte[], NavigableMap<byte[], byte[]>> families = new TreeMap<>(ORDER);

	Result(byte[] row) {
		this.row = row;
	}

	void put(byte[] family, byte[] qualifier, byte[] value) {
		families.computeIfAbsent(family, f -> new TreeMap<>(ORDER)).put(qualifier, value);
	}

	/** The cells that the query asks for. */
	Result select(Query query) {
		Result selected = new Result(row);
		for (Map.Entry<byte[], NavigableMap<byte[], byte[]>> family : families.entrySet()) {
			NavigableSet<byte[]> columns = query.familyMap.get(family.getKey());
			boolean whole = query.familyMap.isEmpty() || columns == null && query.familyMap.containsKey(family.getKey());
			family.getValue().forEach((qualifier, value) -> {
				if (whole || columns != null && columns.contains(qualifier)) {
					selected.put(family.getKey(), qualifier, value);
				}
			});
		}
		return selected;
	}

	public boolean isEmpty() {
		return families.isEmpty();
	}

	public byte[] getValue(byte[] family, byte[] qualifier) {
		NavigableMap<byte[], byte[]> cells = families.get(family);
		return cells == null ? null : cells.get(qualifier);
	}

	public byte[] getRow() {
		return isEmpty() ? null : row;
	}

	public NavigableMap<byte[], NavigableMap<byte[], byte[]>> getNoVersionMap() {
		return isEmpty() ? null : families;
	}
}
