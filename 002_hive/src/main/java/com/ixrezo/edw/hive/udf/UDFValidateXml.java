/*
 * Checks whether a string is well-formed XML by parsing it with a namespace-aware, non-validating
 * SAX reader. Null or empty input, and any parse error, give false. Configuration and IO failures
 * are raised as HiveException. The reader and the BooleanWritable result are reused across rows.
 */
package com.ixrezo.edw.hive.udf;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDF;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.io.BooleanWritable;
import org.apache.hadoop.io.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Validate XML
 */
@Description(name = "exp_validate_xml", value = "_FUNC_(xml)", extended = "Validate <xml> syntax. Return true if xml is valid and false if xml is not valid.")
public class UDFValidateXml extends UDF {

	/**
	 * The result is shared by all calls, so each answer is only good until the next evaluate.
	 */
	private BooleanWritable result = new BooleanWritable();
	private SAXParserFactory factory = SAXParserFactory.newInstance();
	/**
	 * The reader is created on the first validate and reused afterwards.
	 */
	private XMLReader reader = null;

	/**
	 * Validate xml syntax
	 *      <xml> - xml which will be validated
	 */
	public BooleanWritable evaluate(Text xml) throws HiveException {
		if (xml == null || xml.getLength() == 0 ) {
			result.set(false);
			return result;
		} else {
			return validate(xml);
		}
	}

	public BooleanWritable validate(Text xml) throws HiveException {
		// These settings run on every call, but they only affect a reader created after them. They
		// reach the single reader once, when it is built.
		factory.setValidating(false);
		factory.setNamespaceAware(true);
		try {
			if (reader == null) {
				// external entities and DTDs are never loaded
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				reader = factory.newSAXParser().getXMLReader();
			}

			// Parsing without a content handler only checks that the input is well-formed; nothing
			// from the document is kept.
			reader.parse(new InputSource(new StringReader(xml.toString())));
			result.set(true);
			return result;
		} catch (SAXException e) {
            // A SAXException means the text is not well-formed, which is a normal false answer
            // rather than an error.
            result.set(false);
			return result;
		} catch (ParserConfigurationException e) {
			throw new HiveException("Parser configuration exception: ", e);
		} catch (IOException e) {
			throw new HiveException("IO exception: ", e);
        } catch (RuntimeException e) {
		    // Runtime failures from the parser also count as invalid XML instead of failing the
		    // query.
		    result.set(false);
            return result;
		}
	}
}
