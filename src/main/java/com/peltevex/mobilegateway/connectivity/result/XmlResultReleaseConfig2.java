package com.peltevex.mobilegateway.connectivity.result;

/**
 * Xml result of the release configuration call:
 * &lt;result&gt;&lt;releaseconfig2&gt;Privacy_ReleaseCode&lt;/releaseconfig2&gt;&lt;/result&gt;
 */
public class XmlResultReleaseConfig2 extends XmlResult {

	/**
	 * The print modes of the gateway. The answer carries the constant's name as text.
	 */
	public enum ReleaseConfig2 {
		Direct_Authentication,
		Privacy_Authentication,
		Privacy_ReleaseCode,
		Direct_NoAuthentication
	}

	public static XmlResultReleaseConfig2 resultFromXmlString(String xmlString) throws XmlResultParseException {
		return new XmlResultReleaseConfig2(xmlString);
	}

	public XmlResultReleaseConfig2(String xmlString) throws XmlResultParseException {
		super(xmlString);
	}
}
