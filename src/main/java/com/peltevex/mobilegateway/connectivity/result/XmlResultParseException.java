package com.peltevex.mobilegateway.connectivity.result;

/**
 * Thrown when a server answer cannot be parsed or read. The cause holds the parser, XPath or
 * value error behind it.
 */
public class XmlResultParseException extends Exception {

	public XmlResultParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
