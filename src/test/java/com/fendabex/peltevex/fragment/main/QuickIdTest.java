package com.fendabex.peltevex.fragment.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import com.fendabex.peltevex.AppTestBase;
import com.fendabex.peltevex.R;
import com.fendabex.peltevex.activity.MainActivity;
import com.fendabex.peltevex.util.Statics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import stubs.CloudStub;

public class QuickIdTest extends AppTestBase {
    private CloudStub cloud;
    private MainActivity main;
    private EditText host;

    @Before
    public void startCloudAndApp() throws Exception {
        cloud = new CloudStub(data);
        cloud.start(CloudStub.DEFAULT_PORT);
        // The Quick ID button shows once a server config allows it.
        storeGateway();
        main = startMain().get();
        host = main.findViewById(R.id.gatewayHostTextField);
        waitFor("the Quick ID button", () -> main.findViewById(R.id.quickIdButton).isShown());
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    private AlertDialog enterQuickId(String code) {
        main.findViewById(R.id.quickIdButton).performClick();
        // The dialog's custom view is taken to be the EditText the code is typed into.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void knownCodeSetsGatewayAndHelpLogo() {
        enterQuickId("DEMO1");
        // The known code resolves to localhost on port 9444; the field shows them as host:port
        // while preferences store them apart.
        waitFor("the host field", () -> host.getText().toString().equals("localhost:9444"));
        assertEquals("localhost", Statics.getPrefsGatewayHost(prefs));
        assertEquals(9444, Statics.getPrefsGatewayPort(prefs));

        // The Help page made at the next start shows the looked-up logo.
        MainActivity next = startMain().get();
        ImageView logo = next.mSectionsPagerAdapter.getItem(MainActivity.SETTINGS_POSITION + 1).getView().findViewById(R.id.logoView);
        Bitmap shown = ((BitmapDrawable) logo.getDrawable()).getBitmap();
        assertTrue(BitmapFactory.decodeFile("stubs/quickid-logo.png").sameAs(shown));
        assertFalse(BitmapFactory.decodeResource(app.getResources(), R.drawable.logo).sameAs(shown));
    }

    @Test
    public void unknownCodeShowsLookupError() {
        String before = host.getText().toString();
        enterQuickId("NOSUCH");
        waitFor("the lookup's error",
            () -> "Unknown Quick ID".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // An unknown code leaves the host field as it was.
        assertEquals(before, host.getText().toString());
    }

    @Test
    public void okOnEmptyCodeStartsNothing() {
        AlertDialog dialog = enterQuickId("");
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the Quick ID dialog is still the latest one, so an empty code opened
        // neither an error alert nor a progress dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
