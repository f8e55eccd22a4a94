package com.peltevex.mobilegateway.connectivity.result;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Xml result of the server config call:
 * &lt;result&gt;&lt;serverconfig&gt;&lt;tag&gt;value&lt;/tag&gt;...&lt;/serverconfig&gt;&lt;/result&gt;.
 * Tags are searched anywhere in the document, so a bare &lt;serverconfig&gt; document reads the same.
 */
public class XmlResultServerConfig extends XmlResult {

	/**
	 * How the gateway creates guest users: AUTO asks only for the e-mail, MANUAL also for user
	 * name and password.
	 */
	public enum LoginCreateMethod {
		AUTO,
		MANUAL
	}

	private Logger log = LoggerFactory.getLogger(this.getClass());

	public static XmlResultServerConfig resultFromXmlString(String xmlString) throws XmlResultParseException {
		return new XmlResultServerConfig(xmlString);
	}

	public XmlResultServerConfig(String xmlString) throws XmlResultParseException {
		super(xmlString);
	}

	/**
	 * The text of the first element with this name anywhere in the document; "" when there is none.
	 */
	public String getValueForTag(String tag) throws XmlResultParseException {
		try {
			String value = (String)extractNodeForPath("//" + tag, XPathConstants.STRING, doc);
			if (value != null) return value;
		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}
		return "";
	}

	/**
	 * A missing or empty printmode gives null. A name that is no ReleaseConfig2 constant throws.
	 */
	public XmlResultReleaseConfig2.ReleaseConfig2 getPrintMode() throws XmlResultParseException {
		String printMode = getValueForTag("printmode");
		if (printMode.isEmpty()) return null;
		try {
			return XmlResultReleaseConfig2.ReleaseConfig2.valueOf(printMode);
		} catch (IllegalArgumentException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}
	}

	/**
	 * A missing or empty logincreatemethod gives null. A value other than AUTO or MANUAL throws.
	 */
	public LoginCreateMethod getLoginCreateMethod() throws XmlResultParseException {
		String method = getValueForTag("logincreatemethod");
		if (method.isEmpty()) return null;
		try {
			return LoginCreateMethod.valueOf(method);
		} catch (IllegalArgumentException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}
	}

	// The flags below are false when their tag is missing or holds anything but "true" in any case.

	public boolean isMdmAllowed() throws XmlResultParseException {
		return Boolean.parseBoolean(getValueForTag("mdmallowed"));
	}

	public boolean isMobileShowQuickId() throws XmlResultParseException {
		return Boolean.parseBoolean(getValueForTag("mobileshowquickid"));
	}

	public boolean isLoginCreateEnabled() throws XmlResultParseException {
		return Boolean.parseBoolean(getValueForTag("logincreateenabled"));
	}

	public boolean isMobileShowBalance() throws XmlResultParseException {
		return Boolean.parseBoolean(getValueForTag("mobileshowbalance"));
	}

	public boolean isMobileShowHistory() throws XmlResultParseException {
		return Boolean.parseBoolean(getValueForTag("mobileshowhistory"));
	}

	public boolean isMobileShowRelease() throws XmlResultParseException {
		return Boolean.parseBoolean(getValueForTag("mobileshowrelease"));
	}

	public boolean isMobileEnableQr() throws XmlResultParseException {
		return Boolean.parseBoolean(getValueForTag("mobileenableqr"));
	}
}
