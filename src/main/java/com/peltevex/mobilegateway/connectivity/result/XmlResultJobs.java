package com.peltevex.mobilegateway.connectivity.result;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NodeList;

/**
 * Xml result of a print job list: &lt;result&gt;&lt;jobs&gt;&lt;job&gt;...&lt;/job&gt;...&lt;/jobs&gt;&lt;/result&gt;
 */
public class XmlResultJobs extends XmlResult {

	private Logger log = LoggerFactory.getLogger(this.getClass());

	public static XmlResultJobs resultFromXmlString(String xmlString) throws XmlResultParseException {
		return new XmlResultJobs(xmlString);
	}

	public XmlResultJobs(String xmlString) throws XmlResultParseException {
		super(xmlString);
	}

	/**
	 * Every job of the answer in document order. An error answer or an empty list gives an empty
	 * list; a job that cannot be read throws.
	 */
	public List<PrintJob> getJobs() throws XmlResultParseException {
		List<PrintJob> jobs = new ArrayList<PrintJob>();
		try {
			NodeList jobNodes = (NodeList)extractNodeForPath("/result/jobs/job", XPathConstants.NODESET, doc);
			for (int i = 0; i < jobNodes.getLength(); i++) {
				jobs.add(PrintJob.printJobFromXmlNode(jobNodes.item(i)));
			}
		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}
		return jobs;
	}
}
