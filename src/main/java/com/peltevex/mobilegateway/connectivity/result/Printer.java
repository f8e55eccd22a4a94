/*
 * Holds a printer's id, name, path and group, either set directly or read from the children of a
 * DOM printer element via XmlResult.extractNodeForPath. The node constructor resets all four
 * fields to empty strings and then replaces each with its parsed value, so it never leaves a field
 * null. An XPath failure is logged and rethrown as XmlResultParseException.
 */
package com.peltevex.mobilegateway.connectivity.result;

import java.io.Serializable;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * Popo to represent a printer
 */
public class Printer implements Serializable {

	private Logger log = LoggerFactory.getLogger(this.getClass());

	private	String id, name, path, group;
	
	public Printer() {
		this.id = "";
		this.name = "";
		this.path = "";
		this.group = "";
	}
	
	/**
	 * Group is not an argument and stays empty; the other values are stored as given, null
	 * included.
	 */
	public Printer(String id, String name, String path) {
		this.id = id;
		this.name = name;
		this.path = path;
		this.group = "";
	}

	public Printer(Node printerNode) throws XmlResultParseException {
		this.id = "";
		this.name = "";
		this.path = "";
		this.group = "";

		// Paths are relative, so printerNode must be the printer element whose direct children are
		// id, name, path and group.
		this.id = parseId(printerNode);
		this.name = parseName(printerNode);
		this.path = parsePath(printerNode);
		this.group = parseGroup(printerNode);
	}

	/**
	 * Static factory that only delegates to the node constructor.
	 */
	public static Printer printerFromXmlNode(Node xmlParserPrinterNode) throws XmlResultParseException {
		return new Printer(xmlParserPrinterNode);
	}

	private String parseId(Node printerNode) throws XmlResultParseException {
		String id = null;
		try {
			id = (String)XmlResult.extractNodeForPath("id", XPathConstants.STRING, printerNode);
		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}
		// An absent child evaluates to an empty string, so each parse method returns "" rather
		// than null.
		if (id != null) return id;
		else return "";
	}

	private String parseName(Node printerNode) throws XmlResultParseException {
		String name = null;
		try {
			name = (String)XmlResult.extractNodeForPath("name", XPathConstants.STRING, printerNode);
		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}
		if (name != null) return name;
		else return "";
	}

	private String parsePath(Node printerNode) throws XmlResultParseException {
		String path = null;
		try {
			path = (String)XmlResult.extractNodeForPath("path", XPathConstants.STRING, printerNode);
		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}
		if (path != null) return path;
		else return "";
	}

	private String parseGroup(Node printerNode) throws XmlResultParseException {
		String group = null;
		try {

			group = (String)XmlResult.extractNodeForPath("group", XPathConstants.STRING, printerNode);
		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}
		if (group != null) return group;
		else return "";
	}

	// Getter
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public String getGroup() {
		return group;
	}

	@Override
	public String toString() {
		return String.format("id=%s, name=%s, path=%s, group=%s", id, name, path, group);
	}
}
