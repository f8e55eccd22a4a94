/*
 * Checks the Help page that MainActivity builds with no gateway stored: the privacy statement is
 * empty, the logo is the bundled drawable, and the version label joins a fixed version prefix to
 * the build number read from the buildnumber resource bundle.
 */
package com.fendabex.peltevex.fragment.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendabex.peltevex.AppTestBase;
import com.fendabex.peltevex.R;
import com.fendabex.peltevex.activity.MainActivity;

import org.junit.Test;

import java.util.ResourceBundle;

public class HelpTest extends AppTestBase {

    @Test
    public void helpShowsNoPrivacyStatementForTheServerWelneTraNamesTheAppLogoAndVersion() throws Exception {
        MainActivity main = startMain().get();
        // The Help fragment sits one pager position after the settings page.
        View help = main.mSectionsPagerAdapter.getItem(MainActivity.SETTINGS_POSITION + 1).getView();

        // The server that WelneTra names gets no privacy statement.
        assertEquals("", ((TextView) help.findViewById(R.id.privacyStatement)).getText().toString());
        ImageView logo = help.findViewById(R.id.logoView);
        // sameAs compares the pixels, so the shown drawable must decode to the same bitmap as
        // R.drawable.logo.
        assertTrue(BitmapFactory.decodeResource(app.getResources(), R.drawable.logo)
            .sameAs(((BitmapDrawable) logo.getDrawable()).getBitmap()));
        assertEquals("Version: 4.2.24." + ResourceBundle.getBundle("buildnumber").getString("build.number"),
            ((TextView) help.findViewById(R.id.versionNumberLabel)).getText().toString());
    }
}
