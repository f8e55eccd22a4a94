/*
 * Holds one lazily created, app-wide configuration object that starts without a server
 * configuration until setServerConfig stores one, together with the matching AppAuth authorization
 * service configuration. The config getters throw IllegalStateException until then, so
 * setServerConfig must run before any getter or derived check. The derived checks read values from
 * the stored server configuration through Settings.get().
 */
package com.fendabex.peltevex;

import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException;
import com.peltevex.mobilegateway.connectivity.result.XmlResultReleaseConfig2;
import com.peltevex.mobilegateway.connectivity.result.XmlResultServerConfig;

import net.openid.appauth.AuthorizationServiceConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Settings {

    /**
     * Created on the first get() call and reused for every later call.
     */
    private static Settings _instance;

    private AuthorizationServiceConfiguration authorizationServiceConfiguration;

    private XmlResultServerConfig serverConfig;
    private Logger log = LoggerFactory.getLogger(getClass());
    private boolean hasServerConfig = false;

    private Settings() {
        try {
            // Parses an empty serverconfig element so the field starts non-null; if parsing
            // throws, the error is logged and the field stays null.
            serverConfig = new XmlResultServerConfig("<serverconfig></serverconfig>");
        } catch (XmlResultParseException e) {
            log.error(e.getMessage(), e);
        }
    }

    public static Settings get() {
        if (_instance == null) {
            _instance = new Settings();
        }

        return _instance;
    }

    public boolean hasServerConfig() {
        return hasServerConfig;
    }

    public XmlResultServerConfig getServerConfig() {
        if (!hasServerConfig) {
            throw new IllegalStateException("Server config has not been set yet");
        }

        return serverConfig;
    }

    public void setServerConfig(XmlResultServerConfig serverConfig, AuthorizationServiceConfiguration authorizationServiceConfiguration) {
        this.serverConfig = serverConfig;
        this.authorizationServiceConfiguration = authorizationServiceConfiguration;
        hasServerConfig = true;
    }

    public AuthorizationServiceConfiguration getAuthorizationServiceConfiguration() {
        if (!hasServerConfig) {
            throw new IllegalStateException("Server config has not been set yet");
        }

        return authorizationServiceConfiguration;
    }

    /**
     * True when the print mode is Direct_Authentication or Privacy_Authentication. Because it goes
     * through getServerConfig, it throws IllegalStateException before setServerConfig.
     */
    public boolean isAuthReleaseConfig() throws XmlResultParseException {
        return Settings.get()
                .getServerConfig()
                .getPrintMode() == XmlResultReleaseConfig2.ReleaseConfig2.Direct_Authentication ||
                Settings.get()
                        .getServerConfig()
                        .getPrintMode() == XmlResultReleaseConfig2.ReleaseConfig2.Privacy_Authentication;

    }

    public boolean isMdmAllowed() throws XmlResultParseException {
        return Settings.get().getServerConfig().isMdmAllowed();
    }

    public boolean isMdmSsoEnabled() throws XmlResultParseException {
        // A missing or empty mdmsso value means false. Otherwise Boolean.parseBoolean is used, so
        // only "true" in any letter case gives true, and a value such as "yes" gives false.
        String mdmStatus = Settings.get().getServerConfig().getValueForTag("mdmsso");

        if (mdmStatus != null && !mdmStatus.isEmpty()) {
            return Boolean.parseBoolean(mdmStatus);
        } else {
            log.debug("No such node: mdmsso");
            return false;
        }
    }
}
