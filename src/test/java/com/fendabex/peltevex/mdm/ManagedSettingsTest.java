/*
 * Tests app restrictions set through Robolectric's RestrictionsManager shadow. startManaged puts
 * host, port, user and key into those restrictions, turns on mdmsso in the gateway's config and
 * makes the gateway require "managed-key". It then starts MainActivity. Each test waits on prefs
 * for the outcome: a stored access token, or an emptied user name.
 */
package com.fendabex.peltevex.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.fendabex.peltevex.AppTestBase;
import com.fendabex.peltevex.Settings;
import com.fendabex.peltevex.util.Statics;

import org.junit.Test;

/**
 * The device management gives the app's managed settings, with MDM single sign-on on and the
 * gateway asking for the managed API key.
 */
public class ManagedSettingsTest extends AppTestBase {

    private void startManaged(String user) {
        // The gateway's settings change before startMain, so the app's first requests already meet
        // single sign-on and the key check.
        data.config.put("mdmsso", "true");
        data.apiKey = "managed-key";
        Bundle restrictions = new Bundle();
        restrictions.putString("GwHostKey", "localhost");
        restrictions.putInt("GwPortKey", gateway.port());
        restrictions.putString("GwUserKey", user);
        restrictions.putString("GwApiKey", "managed-key");
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
        startMain();
    }

    @Test
    public void managedSettingsReachPrefsLoadConfigAndSignOn() {
        startManaged("alice");
        // The access token is stored only at the end of single sign-on, so waiting for it also
        // waits for the steps checked below.
        waitFor("the single sign-on's tokens", () -> !prefs.getString(Statics.PREFS_ACCESS_TOKEN, "").isEmpty());
        assertTrue(Settings.get().hasServerConfig());
        assertEquals("localhost", Statics.getPrefsGatewayHost(prefs));
        assertEquals(gateway.port(), Statics.getPrefsGatewayPort(prefs));
        assertEquals("managed-key", Statics.getPrefsApiKey(prefs));
        assertEquals("alice", Statics.getPrefsUsername(prefs));
    }

    @Test
    public void singleSignOnLogsOutUserUnknownToGateway() {
        // carol is taken as a user the gateway does not know. The app answers by emptying the
        // stored user name, while the server config stays loaded.
        startManaged("carol");
        waitFor("the logout", () -> Statics.getPrefsUsername(prefs).isEmpty());
        assertTrue(Settings.get().hasServerConfig());
    }
}
