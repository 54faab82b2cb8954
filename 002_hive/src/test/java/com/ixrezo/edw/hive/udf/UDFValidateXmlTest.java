package com.ixrezo.edw.hive.udf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.hadoop.io.Text;
import org.junit.Test;

/**
 * Checks that UDFValidateXml returns a non-null true for well-formed documents, with or without an
 * XML declaration, and false for mismatched tags, plain text, an empty string and null.
 */
public class UDFValidateXmlTest {

	@Test
	public void onlyWellFormedXmlIsValid() throws Exception {
		UDFValidateXml udf = new UDFValidateXml();
		assertTrue(udf.evaluate(new Text("<?xml version=\"1.0\"?><a x=\"1\"><b>t</b></a>")).get());
		assertFalse(udf.evaluate(new Text("<a><b>t</a>")).get());
		assertFalse(udf.evaluate(new Text("plain text")).get());
		assertTrue(udf.evaluate(new Text("<a/>")).get());
		assertFalse(udf.evaluate(new Text("")).get());
		assertFalse(udf.evaluate(null).get());
	}
}
