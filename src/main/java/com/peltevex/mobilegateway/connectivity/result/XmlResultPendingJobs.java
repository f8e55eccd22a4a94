/*
 * Wraps the pending jobs answer: both entry points hand the xml string to XmlResult, and the class
 * adds no readers of its own.
 */
package com.peltevex.mobilegateway.connectivity.result;

/**
 * Xml result of the pending jobs call
 */
public class XmlResultPendingJobs extends XmlResult {

	public static XmlResultPendingJobs resultFromXmlString(String xmlString) throws XmlResultParseException {
		return new XmlResultPendingJobs(xmlString);
	}

	public XmlResultPendingJobs(String xmlString) throws XmlResultParseException {
		super(xmlString);
	}
}
