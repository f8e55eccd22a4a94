/*
 * Parses a server XML reply into a DOM document once, at construction, and answers questions about
 * it through XPath lookups. It reports whether the root is an <error> element, with that element's
 * msg and code children, and gives the text of a root <result> element. The <result> node is
 * looked up lazily and cached in resultNode, and subclasses read it through
 * getNodeTextInResultNode. The static extractNodeForPath does the XPath evaluation here and for
 * PrintJob and Printer, and toString and equals rest only on the original XML text.
 */
package com.peltevex.mobilegateway.connectivity.result;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Generic popo to represent server xml result
 */
public class XmlResult {
	protected Document doc;

	protected Node resultNode;

	private Logger log = LoggerFactory.getLogger(this.getClass());

	// Source xmlString for debugging
	private String srcXmlString;

	/**
	 * The raw text is stored before parsing so that toString and equals can use it. Any exception
	 * from parsing, including a null argument failing on getBytes, is logged and wrapped in
	 * XmlResultParseException.
	 */
	public XmlResult(String xmlString) throws XmlResultParseException {
		this.srcXmlString = xmlString;
		try {
			parse(xmlString);
		} catch (Exception e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}
	}

	public static XmlResult resultFromXmlString(String xmlString) throws XmlResultParseException {
		return new XmlResult(xmlString);
	}

	private void parse(String xmlString) throws ParserConfigurationException, IOException, SAXException {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		docFactory.setNamespaceAware(true);
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		docBuilder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
				// Never load external entities or DTDs
				return new InputSource(new StringReader(""));
			}
		});

		InputStream is = new BufferedInputStream(new ByteArrayInputStream(xmlString.getBytes(Charset.forName("UTF-8"))));
		doc = docBuilder.parse(is);

	}

	/**
	 * Check whether the server returned an error
	 */
	public boolean isError() throws XmlResultParseException {
		try {
			// Only an <error> element at the document root counts. An XPath failure is logged and
			// reported as no error instead of being thrown, unlike the other lookups.
			Node errorNode = (Node)extractNodeForPath("/error", XPathConstants.NODE, doc);
			return (errorNode != null);
		} catch (XPathExpressionException e) {
			log.error(e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Return the error message
	 * @return error message as string
	 */
	public String getErrorMessage() throws XmlResultParseException {
		try {
			Node errorNode = (Node)extractNodeForPath("/error", XPathConstants.NODE, doc);
			if (errorNode != null) {
				// msg is read relative to the error node; a missing msg comes back as an empty
				// string.
				String msg = (String)extractNodeForPath("msg", XPathConstants.STRING, errorNode);
				if (msg != null) return msg;
			}
		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}
		return "";
	}

	public int getErrorCode() throws XmlResultParseException {
		try {
			Node errorNode = (Node)extractNodeForPath("/error", XPathConstants.NODE, doc);
			if (errorNode != null) {
				String errCodeText = (String)extractNodeForPath("code", XPathConstants.STRING, errorNode);
				// Returns 0 both when there is no error and when code is empty; non-numeric code
				// text escapes as NumberFormatException.
				if (errCodeText != null && !errCodeText.isEmpty()) return Integer.parseInt(errCodeText);
			}
		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}
		return 0;
	}

	/**
	 * Answer whether the server returned a success message
	 */
	public boolean isSuccess() throws XmlResultParseException {
		// Without a root result element there is no success.
		if (isError() || getResultNode() == null) return false;
		// getTextContent joins all text under <result>, so "<result>Success</result>" passes, but
		// surrounding whitespace or extra nested text makes the comparison fail.
		return getResultString().equalsIgnoreCase("success");
	}

	/**
	 * Return the content of the <result> tag as string
	 * @return the content of the <result> tag
	 */
	public String getResultString() throws XmlResultParseException {
		return getResultNode().getTextContent();
	}

	/**
	 * Find and return the <result> node
	 */
	protected Node getResultNode() throws XmlResultParseException {
		// Once found, the node is reused on later calls. A missing root <result> leaves the field
		// null, so every later call repeats the lookup.
		if (resultNode == null) {
			try {
				resultNode = (Node) extractNodeForPath("/result", XPathConstants.NODE, doc);
			} catch (XPathExpressionException e) {
				log.error(e.getMessage());
				throw new XmlResultParseException(e.getMessage(), e);
			}
		}
		return resultNode;
	}

	protected String getNodeTextInResultNode(String nodeName) throws XmlResultParseException {
		try {
			// A leading // makes XPath search from the document root rather than below the result
			// node, so the first matching element anywhere in the document supplies the text.
			String node = (String)extractNodeForPath("//"+nodeName, XPathConstants.STRING, getResultNode());
			if (node != null) return node;
		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}
		return "";
	}

	/**
	 * A new factory and compiled expression are created on every call. The QName picks the return
	 * type: STRING yields a String, empty when nothing matches, and NODE yields the first matching
	 * Node or null.
	 */
	public static Object extractNodeForPath(String path, QName type, Object rootNode) throws XPathExpressionException {
		XPathFactory xpf = XPathFactory.newInstance();
		XPath xpath = xpf.newXPath();
		XPathExpression expr = xpath.compile(path);
		Object result = expr.evaluate(rootNode, type);
		return result;
	}

	@Override
	public String toString() {
		return this.srcXmlString;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		XmlResult xmlResult = (XmlResult) o;

		// Two results are equal exactly when their source strings are equal, which matches
		// hashCode below.
		return srcXmlString != null ? srcXmlString.equals(xmlResult.srcXmlString) : xmlResult.srcXmlString == null;

	}

	@Override
	public int hashCode() {
		return srcXmlString != null ? srcXmlString.hashCode() : 0;
	}
}
