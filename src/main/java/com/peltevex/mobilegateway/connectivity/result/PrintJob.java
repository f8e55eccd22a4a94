/*
 * Builds a serializable print-job record from a DOM job element, reading its id, name, pages,
 * date, status, type, duplex and copies children through XmlResult.extractNodeForPath. The node
 * constructor first fills every field with defaults and then overwrites each one through a private
 * parse method. Any XPath or date-format failure is logged and rethrown as
 * XmlResultParseException, so no partly built job is returned. Numeric fields go through
 * Integer.parseInt, so non-numeric text ends construction with an unchecked NumberFormatException.
 */
package com.peltevex.mobilegateway.connectivity.result;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class PrintJob implements Serializable {

	/**
	 * Per-object logger named after the runtime class; it only records parse failures before they
	 * are rethrown.
	 */
	private Logger log = LoggerFactory.getLogger(this.getClass());

	private	String id, name;
	/**
	 * -1 marks an unset value in the default constructor, while parsed jobs use a different
	 * fallback for each field.
	 */
	private Integer pages, status, type, duplex, copies;
	private Date date;

	/**
	 * Creates a placeholder job with the current time as its date; nothing is parsed.
	 */
	public PrintJob() {
		this.id = "";
		this.name = "";
		this.pages = -1;
		this.date = new Date();
		this.status = -1;
		this.type = -1;
		this.duplex = -1;
		this.copies = -1;
	}

	public PrintJob(Node jobNode) throws XmlResultParseException {
		this.id = "";
		this.name = "";
		this.pages = -1;
		this.date = new Date();
		this.status = -1;
		this.type = -1;
		this.duplex = -1;
		this.copies = -1;

		// Each parse call evaluates a relative path against jobNode, so the node passed in must be
		// the job element whose direct children hold the values.
		this.id = parseId(jobNode);
		this.name = parseName(jobNode);
		this.pages = parsePages(jobNode);
		this.date = parseDate(jobNode);
		this.status = parseStatus(jobNode);
		this.type = parseType(jobNode);
		this.duplex = parseDuplex(jobNode);
		this.copies = parseCopies(jobNode);
	}

	public static PrintJob printJobFromXmlNode(Node xmlParserJobNode) throws XmlResultParseException {
		return new PrintJob(xmlParserJobNode);
	}

	private String parseId(Node jobNode) throws XmlResultParseException {
		String id = null;
		try {
			id = (String)XmlResult.extractNodeForPath("id", XPathConstants.STRING, jobNode);
		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}
		// Evaluating as a string yields an empty string for an absent element, so a missing id
		// ends up as "" either way.
		if (id != null) return id;
		else return "";
	}

	private String parseName(Node jobNode) throws XmlResultParseException {
		String name = null;
		try {
			name = (String)XmlResult.extractNodeForPath("name", XPathConstants.STRING, jobNode);
		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}
		if (name != null) return name;
		else return "";
	}

	private Integer parsePages(Node jobNode) throws XmlResultParseException {
		try {
			String pages = (String)XmlResult.extractNodeForPath("pages", XPathConstants.STRING, jobNode);
			// An empty pages element gives 0, not the -1 used for status, type and copies.
			if (pages != null && !pages.isEmpty()) return Integer.parseInt(pages);
			else return 0;
		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}
	}

	private Date parseDate(Node jobNode) throws XmlResultParseException {
		try {
			String	dateString = (String)XmlResult.extractNodeForPath("date", XPathConstants.STRING, jobNode);
			// The text must match year-month-day hour:minute:second. An absent element yields an
			// empty string, which this parse rejects with ParseException, so the constructor then
			// throws XmlResultParseException.
			if (dateString != null) return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateString);
			else return null;
		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		} catch (ParseException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}
	}

	private Integer parseStatus(Node jobNode) throws XmlResultParseException {
		try {
			String status = (String)XmlResult.extractNodeForPath("status", XPathConstants.STRING, jobNode);
			if (status != null && !status.isEmpty()) return Integer.parseInt(status);
			else return -1;
		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}
	}
	
	private Integer parseType(Node jobNode) throws XmlResultParseException {
		try {
			String type = (String)XmlResult.extractNodeForPath("type", XPathConstants.STRING, jobNode);
			if (type != null && !type.isEmpty()) return Integer.parseInt(type);
			else return -1;
		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}
	}
	
	private Integer parseDuplex(Node jobNode) throws XmlResultParseException {
		try {
			String duplex = (String)XmlResult.extractNodeForPath("duplex", XPathConstants.STRING, jobNode);
			if (duplex != null && !duplex.isEmpty()) {

				final int value = Integer.parseInt(duplex);
				// Values up to 2 are kept as given, negatives included, and anything larger
				// collapses to 0: "2" stays 2 and "5" becomes 0. An empty element also gives 0.
				if (value <= 2) {
					return value;
				} else {
					return 0;
				}
			} else return 0;
		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}
	}
	
	private Integer parseCopies(Node jobNode) throws XmlResultParseException {
		try {
			String copies = (String)XmlResult.extractNodeForPath("copies", XPathConstants.STRING, jobNode);
			if (copies != null && !copies.isEmpty()) return Integer.parseInt(copies);
			else return -1;
		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}
	}
	
	
	// Getter

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Integer getPages() {
		return pages;
	}

	public Date getDate() {
		return date;
	}

	public Integer getStatus() {
		return status;
	}

	public Integer getType() {
		return type;
	}

	public Integer getDuplex() {
		return duplex;
	}

	public Integer getCopies() {
		return copies;
	}

	@Override
	public String toString() {
		// The date is printed as day.month.year hour:minute, a different pattern from the one
		// parseDate reads.
		return String.format("id=%s, name=%s, pages=%d, date=%s, status=%d, type=%d, duplex=%d, copies=%d", id, name, pages, new SimpleDateFormat("dd.MM.yyyy HH:mm").format(date), status, type, duplex, copies);
	}
}
