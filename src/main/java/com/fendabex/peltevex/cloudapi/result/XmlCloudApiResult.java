package com.fendabex.peltevex.cloudapi.result;

import com.peltevex.mobilegateway.connectivity.result.XmlResult;
import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException;

/**
 * Answer of the cloud API to a Quick ID lookup:
 * <result><gatewayhost>h</gatewayhost><gatewayport>9444</gatewayport><logo>BASE64 PNG</logo></result>
 * or the usual <error> answer.
 */
public class XmlCloudApiResult extends XmlResult {

    public XmlCloudApiResult(String xmlString) throws XmlResultParseException {
        super(xmlString);
    }

    /**
     * A lookup succeeds with a <result> holding the gateway details, not the text "success", so
     * any answer with a <result> root and no error counts as success.
     */
    @Override
    public boolean isSuccess() throws XmlResultParseException {
        return !isError() && getResultNode() != null;
    }

    public String getGatewayHost() throws XmlResultParseException {
        return getNodeTextInResultNode("gatewayhost").trim();
    }

    /**
     * Throws NumberFormatException when the port is missing or not a number.
     */
    public int getGatewayPort() throws XmlResultParseException {
        return Integer.parseInt(getNodeTextInResultNode("gatewayport").trim());
    }

    /**
     * The logo as base64 encoded PNG, or "" when the answer has none.
     */
    public String getLogo() throws XmlResultParseException {
        return getNodeTextInResultNode("logo").trim();
    }
}
