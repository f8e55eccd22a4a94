/*
 * Checks how MainActivity starts with and without a stored gateway. Without one, it shows the
 * info_txt_NoGW_NoQuickId alert and puts its pager on the settings page. With one, it loads the
 * server config and its account section becomes an AccountLoginFragment added to the activity.
 */
package com.fendabex.peltevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fendabex.peltevex.AppTestBase;
import com.fendabex.peltevex.R;
import com.fendabex.peltevex.Settings;
import com.fendabex.peltevex.fragment.main.AccountLoginFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityStartTest extends AppTestBase {

    @Test
    public void withoutGatewayShowsSettingsMissingMessageOnSettingsPage() {
        MainActivity main = startMain().get();
        // The latest dialog is null until the alert has been shown, so the test waits for it
        // first.
        waitForDialog();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.info_txt_NoGW_NoQuickId), message.getText().toString());
        assertEquals(MainActivity.SETTINGS_POSITION, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void withGatewayLoadsServerConfigAndShowsAccountPage() {
        storeGateway();
        MainActivity main = startMain().get();
        waitFor("server config", () -> Settings.get().hasServerConfig());
        waitFor("account page", () -> main.mSectionsPagerAdapter.mSectionAccount instanceof AccountLoginFragment);
        // isAdded shows that the fragment is attached to the activity, not only created.
        assertTrue(main.mSectionsPagerAdapter.mSectionAccount.isAdded());
    }
}
