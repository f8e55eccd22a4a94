/*
 * Reads the single printer out of a server answer. The constructor hands the string to XmlResult,
 * and getPrinter looks up /result/printer in the parsed doc and builds the Printer with
 * Printer.printerFromXmlNode. A failed lookup and a missing node both end in
 * XmlResultParseException.
 */
package com.peltevex.mobilegateway.connectivity.result;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * Xml result of a single printer: &lt;result&gt;&lt;printer&gt;...&lt;/printer&gt;&lt;/result&gt;
 */
public class XmlResultPrinter extends XmlResult {

	private Logger log = LoggerFactory.getLogger(this.getClass());

	public static XmlResultPrinter resultFromXmlString(String xmlString) throws XmlResultParseException {
		return new XmlResultPrinter(xmlString);
	}

	public XmlResultPrinter(String xmlString) throws XmlResultParseException {
		super(xmlString);
	}

	/**
	 * The printer of the answer. An answer without a printer, such as an error, throws.
	 */
	public Printer getPrinter() throws XmlResultParseException {
		Node printerNode;
		try {
			printerNode = (Node)extractNodeForPath("/result/printer", XPathConstants.NODE, doc);
		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}
		// A NODE lookup gives null when nothing matches, so an error answer is caught here and
		// never reaches Printer.
		if (printerNode == null) {
			throw new XmlResultParseException("No printer in result", null);
		}
		return Printer.printerFromXmlNode(printerNode);
	}
}
