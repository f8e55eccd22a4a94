/*
 * Robolectric tests of saving the gateway settings on the main screen. Each test seeds prefs,
 * starts MainActivity, fills the host and key fields, clicks save, and then checks prefs, Settings
 * or the dialog that appears. The first test clicks save only once a connection test has made the
 * save button show. The second waits for the config load's dialog to close before the next try.
 * The third starts an OAuth server for its own run and stops it in finally.
 */
package com.fendabex.peltevex.fragment.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.fendabex.peltevex.AppTestBase;
import com.fendabex.peltevex.R;
import com.fendabex.peltevex.Settings;
import com.fendabex.peltevex.activity.MainActivity;
import com.fendabex.peltevex.util.Statics;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.OAuthStub;

public class SaveSettingsTest extends AppTestBase {

    @Test
    public void saveStoresGatewayResetsLoginLoadsConfigAndShowsAccountPage() {
        // Seeds a key, a user name and an access token, so the assertions below can show that the
        // save clears each of them.
        prefs.edit().putString(Statics.PREFS_APIKEY, "old-key").putString("PREFS_USERNAME", "alice")
            .putString(Statics.PREFS_ACCESS_TOKEN, "old-token").commit();
        MainActivity main = startMain().get();
        ((EditText) main.findViewById(R.id.gatewayHostTextField)).setText("localhost:" + gateway.port());
        ((EditText) main.findViewById(R.id.gatewayApiKeyTextField)).setText("");
        // The save waits until the connection test has made the save button appear, so this save
        // follows a successful test.
        main.findViewById(R.id.testConnectionButton).performClick();
        waitFor("the save button", () -> main.findViewById(R.id.saveButton).isShown());
        main.findViewById(R.id.saveButton).performClick();

        ViewPager pager = main.findViewById(R.id.pager);
        // The assertions run only once the pager shows the login page, the point this test takes
        // as the end of the save.
        waitFor("the account page", () -> pager.getCurrentItem() == AccountLoginFragment.POSITION);
        assertTrue(Settings.get().hasServerConfig());
        // The host field's "localhost:<port>" is stored split: the text before the colon as host,
        // the number after it as port.
        assertEquals("localhost", Statics.getPrefsGatewayHost(prefs));
        assertEquals(gateway.port(), Statics.getPrefsGatewayPort(prefs));
        // The seeded "old-key" is removed rather than replaced by the empty field's text, and the
        // earlier login is dropped: the user name reads as empty and the token pref is gone.
        assertFalse(prefs.contains(Statics.PREFS_APIKEY));
        assertEquals("", Statics.getPrefsUsername(prefs));
        assertFalse(prefs.contains(Statics.PREFS_ACCESS_TOKEN));
    }

    @Test
    public void missingOrBadPortSavesDefaultPortAndKeepsKey() {
        MainActivity main = startMain().get();
        ((EditText) main.findViewById(R.id.gatewayApiKeyTextField)).setText("key-1");
        // Two host forms give no usable port: no colon at all, and a colon followed by a
        // non-number; both must store 9444.
        for (String hostPort : new String[] {"localhost", "localhost:abc"}) {
            // The port pref is set back to the gateway's port before each try, so a stored 9444
            // can only come from this save.
            prefs.edit().putInt(Statics.PREFS_GATEWAY_PORT, gateway.port()).commit();
            ((EditText) main.findViewById(R.id.gatewayHostTextField)).setText(hostPort);
            main.findViewById(R.id.saveButton).performClick();
            // The host text is the assertion message, so a failure shows which of the two inputs
            // broke.
            assertEquals(hostPort, 9444, Statics.getPrefsGatewayPort(prefs));
            // The save goes on to load the config; its answer must not reach the next test
            Dialog loading = ShadowDialog.getLatestDialog();
            waitFor("the config load", () -> !loading.isShowing());
        }
        // The typed "key-1" is kept through both saves, unlike the empty key of the first test.
        assertEquals("key-1", Statics.getPrefsApiKey(prefs));
    }

    @Test
    public void loggedInOAuthUserIsAskedFirstAndCancelKeepsAll() throws Exception {
        // Stopped in finally so its port is free again for later tests even when an assertion
        // fails.
        OAuthStub oauth = new OAuthStub(data);
        oauth.start(OAuthStub.DEFAULT_PORT);
        try {
            storeGateway();
            prefs.edit().putString("PREFS_USERNAME", "alice").commit();
            MainActivity main = startMain().get();
            // Save is clicked only after both the server config and AppAuth's authorization
            // service configuration have loaded.
            waitFor("the OAuth metadata", () -> Settings.get().hasServerConfig()
                && Settings.get().getAuthorizationServiceConfiguration() != null);
            ((EditText) main.findViewById(R.id.gatewayHostTextField)).setText("otherhost:9444");
            main.findViewById(R.id.saveButton).performClick();
            // The save first shows this alert with the logout-before-save warning, instead of
            // storing anything at once.
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.alert_logout_pre_settings_save), String.valueOf(shadowOf(ask).getMessage()));
            // The negative button cancels: the user name and the old host stay, although the host
            // field now reads otherhost.
            ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertEquals("alice", Statics.getPrefsUsername(prefs));
            assertEquals("localhost", Statics.getPrefsGatewayHost(prefs));
        } finally {
            oauth.stop();
        }
    }
}
