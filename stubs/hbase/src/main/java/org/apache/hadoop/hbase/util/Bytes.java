// Stand-in for the HBase 0.94 client (no build for Hadoop 2 is served): tables are text files, see README.md.
package org.apache.hadoop.hbase.util;

public final class Bytes {

	private Bytes() {
	}

	/** Copies srcLength bytes into tgt at tgtOffset and returns the offset after them. */
	public static int putBytes(byte[] tgt, int tgtOffset, byte[] src, int srcOffset, int srcLength) {
		System.arraycopy(src, srcOffset, tgt, tgtOffset, srcLength);
		return tgtOffset + srcLength;
	}

	/** Reads a big-endian long from exactly 8 bytes. */
	public static long toLong(byte[] bytes, int offset, int length) {
		if (length != Long.BYTES || offset < 0 || offset + length > bytes.length) {
			throw new IllegalArgumentException("Not a long at offset " + offset + " with length " + length);
		}
		long value = 0;
		for (int i = offset; i < offset + length; i++) {
			value = (value << 8) | (bytes[i] & 0xFF);
		}
		return value;
	}
}
