/*
 * Reads the username, password and token data from the <result> element of a server reply, with
 * &lt; and &gt; unescaped before the XML is parsed.
 */
package com.peltevex.mobilegateway.connectivity.result;

/**
 * Xml result of login or token refresh
 */
public class XmlResultUserInfo extends XmlResult {

	/**
	 * Unescaping first lets an escaped payload inside the reply parse as real elements.
	 */
	public static XmlResultUserInfo resultFromXmlString(String xmlString) throws XmlResultParseException {
		String cleanedString = xmlString.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
		return new XmlResultUserInfo(cleanedString);
	}

	public XmlResultUserInfo(String xmlString) throws XmlResultParseException {
		super(xmlString);
	}

	public String getUsername() throws XmlResultParseException {
		return getNodeTextInResultNode("username");
	}

	public String getPassword() throws XmlResultParseException {
		return getNodeTextInResultNode("password");
	}

	public String getAccessToken() throws XmlResultParseException {
		return getNodeTextInResultNode("userToken");
	}

	public String getRefreshToken() throws XmlResultParseException {
		return getNodeTextInResultNode("refreshToken");
	}

	/**
	 * The lifetime comes from tokenLife. An absent or empty element gives 0, and non-numeric text
	 * throws NumberFormatException.
	 */
	public Long getTokenExpiresInSeconds() throws XmlResultParseException {
		String age = getNodeTextInResultNode("tokenLife");
		if (age != null && !age.isEmpty()) return Long.valueOf(age);
		else return 0L;
	}
}
