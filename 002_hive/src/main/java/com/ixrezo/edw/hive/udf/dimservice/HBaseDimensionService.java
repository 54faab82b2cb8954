/*
 * Serves dimension lookups from HBase tables whose values sit in column family dm. Type 1 lookups
 * fetch one row by exact key with a Get. Type 2 lookups scan the rows that start with a key prefix
 * and pick the version whose start date (the _sd_ cell) and end date (the last eight row-key
 * bytes) enclose the effective date. Every lookup builds an HBaseOperation through a static
 * factory and hands it to doInHBaseTemplate, which opens a table on the connection and thread pool
 * shared by all calls and closes it afterwards. Both dates are stored as Long.MAX_VALUE minus the
 * timestamp.
 */
package com.ixrezo.edw.hive.udf.dimservice;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.PrefixFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Threads;

class HBaseDimensionService implements DimensionService {

	private static final String COLUMN_FAMILY = "dm";

	private static final byte[] COLUMN_FAMILY_BYTES = COLUMN_FAMILY.getBytes();

	private static final String START_DATE_COLUMN = "_sd_";

	private static final byte[] START_DATE_COLUMN_BYTES = START_DATE_COLUMN.getBytes();

	/**
	 * Rows fetched per scanner round trip for the two-column cell scan; whole-row scans use
	 * SCAN_CACHE_FOR_ROW_SIZE instead.
	 */
	private static final int SCAN_CACHE_FOR_CELL_SIZE = 500;

	private static final int SCAN_CACHE_FOR_ROW_SIZE = 100;

	/**
	 * Opened once in the constructor and shared by every HTable that doInHBaseTemplate creates,
	 * together with the executor below.
	 */
	private final HConnection hbaseConnection;

	private final ExecutorService hbaseExecutorService;

	/**
	 * One read against an already open table; doInHBaseTemplate opens and closes the table, so an
	 * implementation only issues its Get or scan.
	 */
	interface HBaseOperation {
		Result perform(HTable table) throws IOException;
	}

	public HBaseDimensionService() throws ZooKeeperConnectionException {
		Configuration hbaseConfiguration = createHBaseDimensionServiceConfiguration();
		this.hbaseConnection = HConnectionManager.getConnection(hbaseConfiguration);
		this.hbaseExecutorService = createExecutorServiceForHBase(hbaseConfiguration);
	}

	private static final Configuration createHBaseDimensionServiceConfiguration() {
		Configuration hbaseDimensionServiceConfiguration = HBaseConfiguration.create();
		// Later resources override earlier non-final ones, so HBase settings in a hive-site.xml on
		// the classpath take precedence over the HBase defaults.
		hbaseDimensionServiceConfiguration.addResource("hive-site.xml");
		return hbaseDimensionServiceConfiguration;
	}

	private static final ExecutorService createExecutorServiceForHBase(Configuration hbaseConfiguration) {
		// Defaults to Integer.MAX_VALUE, which with the direct-handoff SynchronousQueue below
		// starts a new thread whenever all existing ones are busy; a zero would make the
		// ThreadPoolExecutor constructor throw IllegalArgumentException.
		int maxThreads = hbaseConfiguration.getInt("hbase.htable.threads.max", Integer.MAX_VALUE);
		if (maxThreads == 0) {
			// the pool needs at least one thread
			maxThreads = 1;
		}
		long keepAliveTime = hbaseConfiguration.getLong("hbase.htable.threads.keepalivetime", 60);
		// Core size 1 plus allowCoreThreadTimeOut lets even the last thread exit after
		// keepAliveTime idle seconds (60 by default); daemon threads keep the pool from holding
		// the JVM open.
		ThreadPoolExecutor hbaseThreadPool = new ThreadPoolExecutor(1, maxThreads,
				keepAliveTime, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
				Threads.newDaemonThreadFactory("hbase-dimservice"));
		hbaseThreadPool.allowCoreThreadTimeOut(true);
		return hbaseThreadPool;
	}

	@Override
	public byte[] lookupType1(byte[] dimensionFullTableNameBytes, byte[] dimensionKeyBytes, byte[] dimensionCodeBytes) {
		// Returns the raw cell bytes, or null when the row or that qualifier is absent.
		Result result = doInHBaseTemplate(dimensionFullTableNameBytes, getCell(dimensionKeyBytes, COLUMN_FAMILY_BYTES, dimensionCodeBytes));

		if (result != null && !result.isEmpty()) {
			return result.getValue(COLUMN_FAMILY_BYTES, dimensionCodeBytes);
		}

		return null;
	}

	@Override
	public Map<String, String> lookupType1(byte[] dimensionFullTableNameBytes, byte[] dimensionKeyBytes) {
		// Returns the dm family as qualifier-to-value strings, or null when the row does not
		// exist.
		Result result = doInHBaseTemplate(dimensionFullTableNameBytes, getRow(dimensionKeyBytes, COLUMN_FAMILY_BYTES));

		if (result != null && !result.isEmpty()) {

			return plainHBaseResultMap(result.getNoVersionMap());
		}

		return null;
	}

	@Override
	public LookupType2Result<byte[]> lookupType2(byte[] dimensionFullTableNameBytes, byte[] dimensionKeyPrefixBytes,
												 byte[] dimensionCodeBytes, long effectiveDateAsLong) {
		Result result = doInHBaseTemplate(
				dimensionFullTableNameBytes,
				scanDimensionType2ForCell(dimensionKeyPrefixBytes, COLUMN_FAMILY_BYTES, dimensionCodeBytes, START_DATE_COLUMN_BYTES, effectiveDateAsLong));

		if (result != null && !result.isEmpty()) {
			LookupType2Result<byte[]> lookupResult = new LookupType2Result<byte[]>();
			lookupResult.lookupResult = result.getValue(COLUMN_FAMILY_BYTES, dimensionCodeBytes);
			// Both dates are un-inverted by toTimestamp: the start from the _sd_ cell, the end
			// from the row-key suffix.
			lookupResult.startDate = cellToTimestamp(result.getValue(COLUMN_FAMILY_BYTES, START_DATE_COLUMN_BYTES));
			lookupResult.endDate = rowKeySuffixToTimestamp(result.getRow());
			return lookupResult;
		}

		return null;
	}

	@Override
	public LookupType2Result<Map<String, String>> lookupType2(byte[] dimensionFullTableNameBytes, byte[] dimensionKeyPrefixBytes, long effectiveDateAsLong) {
		Result result = doInHBaseTemplate(
				dimensionFullTableNameBytes,
				scanDimensionType2ForRow(dimensionKeyPrefixBytes, COLUMN_FAMILY_BYTES, START_DATE_COLUMN_BYTES, effectiveDateAsLong));

		if (result != null && !result.isEmpty()) {
			LookupType2Result<Map<String, String>> lookupResult = new LookupType2Result<Map<String, String>>();
			// Because the row scan reads the whole family, this map also holds the _sd_ qualifier,
			// with its eight raw bytes decoded as a string.
			lookupResult.lookupResult = plainHBaseResultMap(result.getNoVersionMap());
			lookupResult.startDate = cellToTimestamp(result.getValue(COLUMN_FAMILY_BYTES, START_DATE_COLUMN_BYTES));
			lookupResult.endDate = rowKeySuffixToTimestamp(result.getRow());
			return lookupResult;
		}

		return null;
	}

	/**
	 * Compares family names by content with Arrays.equals, since a map keyed by byte arrays cannot
	 * be relied on to find an equal but distinct array; returns null when family dm is missing.
	 */
	static Map<String, String> plainHBaseResultMap(Map<byte[], ? extends Map<byte[], byte[]>> resultMap) {
		for (byte[] columnFamilyAsBytes : resultMap.keySet()) {
			if (Arrays.equals(COLUMN_FAMILY_BYTES, columnFamilyAsBytes)) {
				Map<byte[], byte[]> columnFamilyMap = resultMap.get(columnFamilyAsBytes);
				Map<String, String> map = new HashMap();

				for (byte[] qualifierAsBytes : columnFamilyMap.keySet()) {
					// Qualifiers and values are decoded with the platform default charset, the
					// same one getBytes() used for the constant names.
					String qualifier = new String(qualifierAsBytes);
					String value = new String(columnFamilyMap.get(qualifierAsBytes));
					map.put(qualifier, value);
				}

				return map;
			}
		}
		return null;
	}

	/**
	 * Builds a new HTable per call and closes it in finally. An IOException from the operation or
	 * from close surfaces as RuntimeException, and a failing close replaces any result or earlier
	 * exception.
	 */
	private Result doInHBaseTemplate(byte[] tableNameAsBytes, HBaseOperation operation) {
		HTable table = null;

		try {
			table = new HTable(tableNameAsBytes, hbaseConnection, hbaseExecutorService);
			return operation.perform(table);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (table != null) {
				try {
					table.close();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	static HBaseOperation getCell(final byte[] rowKey, final byte[] columnFamily, final byte[] columnQualifier) {
		return new HBaseOperation() {
			@Override
			public Result perform(HTable table) throws IOException {
				Get getOperation = new Get(rowKey);
				// Restricting the Get to one qualifier means a non-empty Result holds exactly that
				// cell.
				getOperation.addColumn(columnFamily, columnQualifier);
				return table.get(getOperation);
			}
		};
	}

	static HBaseOperation getRow(final byte[] rowKey, final byte[] columnFamily) {
		return new HBaseOperation() {
			@Override
			public Result perform(HTable table) throws IOException {
				Get getOperation = new Get(rowKey);
				getOperation.addFamily(columnFamily);
				return table.get(getOperation);
			}
		};
	}

	static HBaseOperation scanDimensionType2ForCell(
			final byte[] rowKeyPrefix, final byte[] columnFamily, final byte[] columnQualifier,
			final byte[] startDateColumnQualifier, final long effectiveDate) {
		return new HBaseOperation() {
			@Override
			public Result perform(HTable table) throws IOException {
				Scan scan = new Scan();
				scan.setCaching(SCAN_CACHE_FOR_CELL_SIZE);
				// Only rows whose key starts with the prefix reach the client; the start-date
				// column is fetched alongside the value because the date check needs it.
				scan.setFilter(new PrefixFilter(rowKeyPrefix));
				scan.addColumn(columnFamily, columnQualifier);
				scan.addColumn(columnFamily, startDateColumnQualifier);
				ResultScanner resultScanner = table.getScanner(scan);
				try {
					// The scanner is closed in finally even when a match returns early.
					return rowThatSatisfiesEffectiveDate(resultScanner, columnFamily, startDateColumnQualifier, effectiveDate);
				} finally {
					resultScanner.close();
				}
			}
		};
	}

	static HBaseOperation scanDimensionType2ForRow(
			final byte[] rowKeyPrefix, final byte[] columnFamily, final byte[] startDateColumnQualifier, final long effectiveDate) {
		return new HBaseOperation() {
			@Override
			public Result perform(HTable table) throws IOException {
				Scan scan = new Scan();
				scan.setCaching(SCAN_CACHE_FOR_ROW_SIZE);
				// Reads the whole family, which already includes the start-date cell that the date
				// check needs.
				scan.addFamily(columnFamily);
				scan.setFilter(new PrefixFilter(rowKeyPrefix));
				ResultScanner resultScanner = table.getScanner(scan);
				try {
					return rowThatSatisfiesEffectiveDate(resultScanner, columnFamily, startDateColumnQualifier, effectiveDate);
				} finally {
					resultScanner.close();
				}
			}
		};
	}

	/**
	 * The key suffix is Long.MAX_VALUE minus the end date, so for non-negative dates, keys of
	 * equal length under one prefix arrive latest end date first. The first row that ends before
	 * the effective date therefore stops the search with null. Example with effective date 150: a
	 * row spanning 200 to 300 is passed over because it starts after 150, and a row spanning 100
	 * to 199 is returned. A row ending at 120 in that position would instead have stopped the
	 * search with null.
	 */
	static Result rowThatSatisfiesEffectiveDate(
			ResultScanner resultScanner, byte[] columnFamily, byte[] startDateColumnQualifier,
			long effectiveDate) {
		for (Result result : resultScanner) {
			byte[] rowKey = result.getRow();
			long endTimestamp = rowKeySuffixToTimestamp(rowKey);
			if (effectiveDate <= endTimestamp) {
				byte[] startDateValue = result.getValue(columnFamily, startDateColumnQualifier);
				// A row without an _sd_ cell makes cellToTimestamp fail on a null array.
				long startTimestamp = cellToTimestamp(startDateValue);
				if (startTimestamp <= effectiveDate) {
					return result;
				}
			} else {
				return null;
			}
		}

		return null;
	}

	static long cellToTimestamp(byte[] cell) {
		// Expects the cell to hold an eight-byte big-endian long.
		return toTimestamp(cell, 0, cell.length);
	}

	static long rowKeySuffixToTimestamp(byte[] rowKey) {
		// The end date is the row key's last Long.BYTES (8) bytes, so every key must be at least
		// eight bytes long.
		int length = Long.BYTES;
		int offset = rowKey.length - length;
		return toTimestamp(rowKey, offset, length);
	}

	static long toTimestamp(byte[] bytes, int offset, int length) {
		// Stored values are inverted so that later dates sort first; for example, a stored
		// Long.MAX_VALUE - 1000 decodes to 1000.
		return Long.MAX_VALUE - Bytes.toLong(bytes, offset, length);
	}

}
