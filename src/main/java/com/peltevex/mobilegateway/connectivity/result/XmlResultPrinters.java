package com.peltevex.mobilegateway.connectivity.result;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NodeList;

/**
 * Xml result of a printer list: &lt;result&gt;&lt;printers&gt;&lt;printer&gt;...&lt;/printer&gt;...&lt;/printers&gt;&lt;/result&gt;
 */
public class XmlResultPrinters extends XmlResult {

	private Logger log = LoggerFactory.getLogger(this.getClass());

	public static XmlResultPrinters resultFromXmlString(String xmlString) throws XmlResultParseException {
		return new XmlResultPrinters(xmlString);
	}

	public XmlResultPrinters(String xmlString) throws XmlResultParseException {
		super(xmlString);
	}

	/**
	 * Every printer of the answer in document order. An error answer or an empty list gives an
	 * empty list.
	 */
	public List<Printer> getPrinters() throws XmlResultParseException {
		List<Printer> printers = new ArrayList<Printer>();
		try {
			NodeList printerNodes = (NodeList)extractNodeForPath("/result/printers/printer", XPathConstants.NODESET, doc);
			for (int i = 0; i < printerNodes.getLength(); i++) {
				printers.add(Printer.printerFromXmlNode(printerNodes.item(i)));
			}
		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}
		return printers;
	}
}
