/*
 * Tests the connection test button. testConnection starts MainActivity, enters localhost with the
 * given port and clicks the button. Each test then waits either for the save button or for an
 * alert, and checks the gateway version stored in prefs.
 */
package com.fendabex.peltevex.fragment.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.fendabex.peltevex.AppTestBase;
import com.fendabex.peltevex.R;
import com.fendabex.peltevex.activity.MainActivity;
import com.fendabex.peltevex.util.Statics;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class TestConnectionTest extends AppTestBase {
    /**
     * Kept in a field so that waitForSaveButton and the last test read the activity that
     * testConnection started.
     */
    private MainActivity main;

    private void testConnection(int port) {
        main = startMain().get();
        ((EditText) main.findViewById(R.id.gatewayHostTextField)).setText("localhost:" + port);
        main.findViewById(R.id.testConnectionButton).performClick();
    }

    private void waitForSaveButton() {
        waitFor("the save button", () -> main.findViewById(R.id.saveButton).getVisibility() == View.VISIBLE);
    }

    @Test
    public void currentGatewayStoresVersionAndShowsSave() {
        testConnection(gateway.port());
        waitForSaveButton();
        assertEquals("5.0.0", Statics.getPrefsGatewayVersion(prefs));
    }

    @Test
    public void legacyGatewayStoresLegacyVersion() {
        // Set before the click, so the app's very first request already meets the legacy gateway,
        // which the app records as 4.2.10.
        data.legacy = true;
        testConnection(gateway.port());
        waitForSaveButton();
        assertEquals("4.2.10", Statics.getPrefsGatewayVersion(prefs));
    }

    @Test
    public void unreachableGatewayShowsAlert() {
        // The port is read before stop, so the app is pointed at a port where nothing listens any
        // more.
        int port = gateway.port();
        gateway.stop();
        testConnection(port);
        // A gateway that cannot be reached is reported with the parse error alert's text.
        String expected = app.getString(R.string.alert_gw_test_parse_error);
        waitFor("the alert", () -> expected.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // A failed test stores no version and leaves the save button hidden.
        assertEquals("", Statics.getPrefsGatewayVersion(prefs));
        assertFalse(main.findViewById(R.id.saveButton).isShown());
    }
}
