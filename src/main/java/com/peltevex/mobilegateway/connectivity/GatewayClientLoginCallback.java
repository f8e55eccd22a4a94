/*
 * Callback contract that receives the XmlResultUserInfo produced by a login.
 */
package com.peltevex.mobilegateway.connectivity;

import com.peltevex.mobilegateway.connectivity.result.XmlResultUserInfo;

public interface GatewayClientLoginCallback {
    void onValidateLoginCallback(XmlResultUserInfo result);
}
