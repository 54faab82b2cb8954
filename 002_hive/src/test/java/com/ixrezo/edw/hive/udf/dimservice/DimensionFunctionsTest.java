/*
 * Tests the four dimension lookup UDFs against table files in a temporary folder, which they find
 * through the hbase.test.rootdir system property set before each test. Each line of a table file
 * is one cell: row key, family, qualifier and value, separated by tabs. The type-1 functions
 * (GetString, GetMap) read one row by key or by a key list joined with '@'. The ForDate functions
 * pick the version whose row key suffix and _sd_ cell enclose the given time. initialize checks
 * the arguments, reads an optional constant options map with cacheSize, and connects; evaluate
 * performs the lookup.
 */
package com.ixrezo.edw.hive.udf.dimservice;

import static org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory.writableLongObjectInspector;
import static org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory.writableStringObjectInspector;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixrezo.edw.hive.Calls;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ConstantObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The four lookups against table files of the HBase stand-in, as GenericDimensionUDF connects to them. */
public class DimensionFunctionsTest {

	/**
	 * Table names, keys and column names are writable strings, and the date is writable long
	 * seconds.
	 */
	private static final ObjectInspector STRING = writableStringObjectInspector;
	/**
	 * The inspector for multi-part keys, a list of strings.
	 */
	private static final ObjectInspector KEYS = ObjectInspectorFactory.getStandardListObjectInspector(STRING);
	private static final ObjectInspector DATE = writableLongObjectInspector;
	private static final Text CUSTOMER = new Text("customer");
	private static final Text PRODUCT = new Text("product");
	private static final Text PRICE = new Text("price");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Long.MAX_VALUE minus the time, as the 8 bytes of a type-2 key suffix or start date. */
	private static String inverted(String time) {
		// Subtracting from Long.MAX_VALUE reverses the order, so a later time yields a smaller
		// non-negative number, and therefore sorts earlier when its bytes are compared.
		long value = Long.MAX_VALUE - Timestamp.valueOf(time).getTime();
		StringBuilder bytes = new StringBuilder();
		// The output is big-endian, most significant byte first, with each of the 8 bytes written
		// as a \xHH escape. For a value of 258, the last two escapes are \x01 and \x02 and the
		// first six are \x00.
		for (int shift = 56; shift >= 0; shift -= 8) {
			bytes.append(String.format("\\x%02X", (value >>> shift) & 0xFF));
		}
		return bytes.toString();
	}

	/**
	 * Timestamp.valueOf reads the time in the default zone, and dividing milliseconds by 1000
	 * gives the seconds the DATE argument takes.
	 */
	private static LongWritable seconds(String time) {
		return new LongWritable(Timestamp.valueOf(time).getTime() / 1000);
	}

	/**
	 * Writes one version as three cells in family dm under the row key key@inverted(end): _sd_
	 * holds the inverted start, and price and name hold the values.
	 */
	private static String version(String key, String start, String end, String price) {
		String row = key + "@" + inverted(end) + "\tdm\t";
		return row + "_sd_\t" + inverted(start) + "\n" + row + "price\t" + price + "\n" + row + "name\tWidget\n";
	}

	@Before
	public void writeTables() throws Exception {
		// The property must be set before initialize, because that is where the connection is
		// made. A later test points it at a missing folder, and this method resets it for the next
		// test.
		System.setProperty("hbase.test.rootdir", tmp.getRoot().getPath());
		// The customer table has plain keys and composite keys joined with '@'; the row @EU is the
		// one whose first key part is empty.
		Files.write(new File(tmp.getRoot(), "customer").toPath(), ("C1\tdm\tname\tAlice\nC1\tdm\tcity\tParis\n"
				+ "C1@EU\tdm\tname\tAlice (EU)\n@EU\tdm\tname\tAnyone (EU)\nC2\tdm\tname\tBob\n").getBytes());
		// P1 has two versions whose ranges meet. P10 starts with the same characters as P1, but
		// the P1 lookup prefix ends in '@', which keeps P10's rows out.
		Files.write(new File(tmp.getRoot(), "product").toPath(),
				(version("P1", "2012-07-01 00:00:00", "9999-12-31 23:59:59", "12")
						+ version("P1", "2012-01-01 00:00:00", "2012-06-30 23:59:59", "10")
						+ version("P10", "2000-01-01 00:00:00", "9999-12-31 23:59:59", "99")).getBytes());
	}

	/**
	 * Arguments are passed as writables that match the inspectors given to initialize.
	 */
	private static Object lookup(GenericUDF udf, Object... row) throws Exception {
		return Calls.eval(udf, row);
	}

	@Test
	public void getStringByKeyAndByListOfKeys() throws Exception {
		GenericUDFDimGetString udf = new GenericUDFDimGetString();
		udf.initialize(new ObjectInspector[] { STRING, STRING, STRING });
		// Two columns of the same row, read by the same instance.
		assertEquals("Alice", lookup(udf, CUSTOMER, new Text("C1"), new Text("name")).toString());
		assertEquals("Paris", lookup(udf, CUSTOMER, new Text("C1"), new Text("city")).toString());
		// A missing row, a missing column, and a null key each give null.
		assertNull(lookup(udf, CUSTOMER, new Text("C9"), new Text("name")));
		assertNull(lookup(udf, CUSTOMER, new Text("C2"), new Text("city")));
		assertNull(lookup(udf, CUSTOMER, null, new Text("name")));

		GenericUDFDimGetString byList = new GenericUDFDimGetString();
		byList.initialize(new ObjectInspector[] { STRING, KEYS, STRING });
		// The key list [C1, EU] becomes the row key C1@EU.
		assertEquals("Alice (EU)", lookup(byList, CUSTOMER, Arrays.asList(new Text("C1"), new Text("EU")), new Text("name")).toString());
		// An empty first part still contributes its '@', giving @EU.
		assertEquals("Anyone (EU)", lookup(byList, CUSTOMER, Arrays.asList(new Text(""), new Text("EU")), new Text("name")).toString());
		assertNull(lookup(byList, CUSTOMER, null, new Text("name")));
	}

	@Test
	public void getMapByKeyAndByListOfKeys() throws Exception {
		GenericUDFDimGetMap udf = new GenericUDFDimGetMap();
		udf.initialize(new ObjectInspector[] { STRING, STRING });
		// Map order is not fixed, so a sorted copy gives a stable string.
		assertEquals("{city=Paris, name=Alice}", String.valueOf(new TreeMap<>(
				(Map<?, ?>) lookup(udf, CUSTOMER, new Text("C1")))));
		assertNull(lookup(udf, CUSTOMER, new Text("C9")));

		GenericUDFDimGetMap byList = new GenericUDFDimGetMap();
		byList.initialize(new ObjectInspector[] { STRING, KEYS });
		// The composite row holds only its name cell, so the map has exactly one entry.
		assertEquals(Collections.singletonMap("name", "Alice (EU)"),
				lookup(byList, CUSTOMER, Arrays.asList(new Text("C1"), new Text("EU"))));
	}

	@Test
	public void getStringForDateTakesTheVersionValidThatDay() throws Exception {
		GenericUDFDimGetStringForDate udf = new GenericUDFDimGetStringForDate();
		udf.initialize(new ObjectInspector[] { STRING, STRING, STRING, DATE });
		Text p1 = new Text("P1");
		// A time inside the older version's range gets its price, 10.
		assertEquals("10", lookup(udf, PRODUCT, p1, PRICE, seconds("2012-03-15 00:00:00")).toString());
		// The last second of the older range still belongs to it, so the end time is inclusive.
		assertEquals("10", lookup(udf, PRODUCT, p1, PRICE, seconds("2012-06-30 23:59:59")).toString());
		// The first second of the newer version switches the price to 12.
		assertEquals("12", lookup(udf, PRODUCT, p1, PRICE, seconds("2012-07-01 00:00:00")).toString());
		// A time before the earliest start matches no version.
		assertNull(lookup(udf, PRODUCT, p1, PRICE, seconds("2011-12-31 23:59:59")));
		assertNull(lookup(udf, PRODUCT, new Text("P2"), PRICE, seconds("2012-03-15 00:00:00")));
	}

	@Test
	public void getMapForDateTakesTheRowValidThatDay() throws Exception {
		GenericUDFDimGetMapForDate udf = new GenericUDFDimGetMapForDate();
		udf.initialize(new ObjectInspector[] { STRING, KEYS, DATE });
		// A one-element key list stands for the plain key.
		Map<?, ?> row = (Map<?, ?>) lookup(udf, PRODUCT, Arrays.asList(new Text("P1")), seconds("2012-08-03 00:00:00"));
		assertEquals("12", row.get("price"));
		assertEquals("Widget", row.get("name"));
		// P10 gets its own price, 99, not P1's.
		assertEquals("99", ((Map<?, ?>) lookup(udf, PRODUCT, Arrays.asList(new Text("P10")), seconds("2012-08-03 00:00:00"))).get("price"));
		// A time before both of P1's ranges gives null.
		assertNull(lookup(udf, PRODUCT, Arrays.asList(new Text("P1")), seconds("2000-01-01 00:00:00")));
	}

	/**
	 * initialize reads the options as a constant, so a constant map inspector carries the
	 * cacheSize value.
	 */
	private static ObjectInspector options(String cacheSize) {
		return ObjectInspectorFactory.getStandardConstantMapObjectInspector(STRING, STRING,
				Collections.singletonMap(new Text("cacheSize"), new Text(cacheSize)));
	}

	private static void assertRejected(GenericUDF udf, ObjectInspector... arguments) {
		try {
			udf.initialize(arguments);
			fail("accepted " + Arrays.toString(arguments));
		} catch (UDFArgumentException expected) {
		}
	}

	@Test
	public void signatureAndOptionsAreChecked() throws Exception {
		// A missing column argument is rejected.
		assertRejected(new GenericUDFDimGetString(), STRING, STRING);
		// String arguments where the ForDate map lookup expects its key list and date are
		// rejected.
		assertRejected(new GenericUDFDimGetMapForDate(), STRING, STRING, STRING);
		// A non-constant map cannot serve as options.
		assertRejected(new GenericUDFDimGetMap(), STRING, STRING,
				ObjectInspectorFactory.getStandardMapObjectInspector(STRING, STRING));
		// A negative cacheSize is rejected.
		assertRejected(new GenericUDFDimGetMap(), STRING, STRING, options("-1"));

		GenericUDFDimGetMap uncached = new GenericUDFDimGetMap();
		// A cacheSize of 0 yields the uncached service; leaving out the options yields the cached
		// one.
		uncached.initialize(new ObjectInspector[] { STRING, STRING, options("0") });
		assertTrue(uncached.dimensionService instanceof HBaseDimensionService);
		GenericUDFDimGetMap cached = new GenericUDFDimGetMap();
		cached.initialize(new ObjectInspector[] { STRING, STRING });
		assertTrue(cached.dimensionService instanceof DimensionServiceWithCache);

		// With no root folder, connecting fails at initialize with a RuntimeException carrying a
		// fixed message.
		System.setProperty("hbase.test.rootdir", new File(tmp.getRoot(), "missing").getPath());
		try {
			new GenericUDFDimGetMap().initialize(new ObjectInspector[] { STRING, STRING });
			fail("connected without a root folder");
		} catch (RuntimeException e) {
			assertEquals("Can't connect to HBase instance", e.getMessage());
		}
	}

	@Test
	public void cacheAnswersRepeatedLookupsAndOtherDatesOfACachedRange() throws Exception {
		// The same cacheSize of 10 goes to both functions.
		ObjectInspector options = options("10");
		// The writable map value is passed as the last row argument, matching the constant options
		// inspector.
		Object map = ((ConstantObjectInspector) options).getWritableConstantValue();
		GenericUDFDimGetString type1 = new GenericUDFDimGetString();
		type1.initialize(new ObjectInspector[] { STRING, STRING, STRING, options });
		GenericUDFDimGetStringForDate type2 = new GenericUDFDimGetStringForDate();
		type2.initialize(new ObjectInspector[] { STRING, STRING, STRING, DATE, options });
		Text p1 = new Text("P1");
		// A service built directly, outside any UDF. A type-1 lookup of the P1@ prefix finds no
		// exact row and gives null, while a type-2 lookup, whose time is in milliseconds, finds
		// the older version's price.
		DimensionService shared = new DimensionServiceWithCache(new HBaseDimensionService(), 10);
		byte[] p1Prefix = "P1@".getBytes();
		assertNull(shared.lookupType1(PRODUCT.copyBytes(), p1Prefix, PRICE.copyBytes()));
		assertEquals("10", new String(shared.lookupType2(PRODUCT.copyBytes(), p1Prefix, PRICE.copyBytes(),
				seconds("2012-03-15 00:00:00").get() * 1000).lookupResult));
		// These two lookups fill each function's cache before the tables disappear.
		lookup(type1, CUSTOMER, new Text("C1"), new Text("name"), map);
		lookup(type2, PRODUCT, p1, PRICE, seconds("2012-03-15 00:00:00"), map);

		// With both table files deleted, any later answer can only come from a cache.
		new File(tmp.getRoot(), "customer").delete();
		new File(tmp.getRoot(), "product").delete();
		// The key already looked up is answered from the cache.
		assertEquals("Alice", lookup(type1, CUSTOMER, new Text("C1"), new Text("name"), map).toString());
		// Another time inside the cached older range is answered without reading the table.
		assertEquals("10", lookup(type2, PRODUCT, p1, PRICE, seconds("2012-01-02 00:00:00"), map).toString());
		try {
			// An uncached key must read the deleted table, so it fails.
			lookup(type1, CUSTOMER, new Text("C2"), new Text("name"), map);
			fail("looked up a deleted table");
		} catch (RuntimeException expected) {
		}
		try {
			// A time in the newer range was never cached, so this lookup also has to read the
			// missing table.
			lookup(type2, PRODUCT, p1, PRICE, seconds("2012-08-03 00:00:00"), map);
			fail("looked up a deleted table");
		} catch (RuntimeException expected) {
		}
	}
}
