package com.peltevex.mobilegateway.connectivity.result;

/**
 * Xml result of login or token refresh
 */
public class XmlResultTokenInfo extends XmlResult {

	public static XmlResultTokenInfo resultFromXmlString(String xmlString) throws XmlResultParseException {
		// Escaped angle brackets are restored before parsing so escaped payload text parses as
		// elements. Any literal &lt; in text content becomes markup too.
		String cleanedString = xmlString.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
		return new XmlResultTokenInfo(cleanedString);
	}

	public XmlResultTokenInfo(String xmlString) throws XmlResultParseException {
		super(xmlString);
	}

	public String getAccessToken() throws XmlResultParseException {
		return getNodeTextInResultNode("userToken");
	}

	public String getRefreshToken() throws XmlResultParseException {
		return getNodeTextInResultNode("refreshToken");
	}

	public Long getTokenExpiresInSeconds() throws XmlResultParseException {
		// A missing expiresIn gives "", so Long.valueOf throws NumberFormatException.
		return Long.valueOf(getNodeTextInResultNode("expiresIn"));
	}
}
