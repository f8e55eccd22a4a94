package com.fendabex.peltevex.fragment.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fendabex.peltevex.AppTestBase;
import com.fendabex.peltevex.R;
import com.fendabex.peltevex.activity.MainActivity;
import com.fendabex.peltevex.util.PrefsTokensKt;
import com.fendabex.peltevex.util.Statics;
import com.fendabex.peltevex.util.TokenPrefs;

import org.junit.Test;

public class AccountLoggedInTest extends AppTestBase {
    private MainActivity main;

    /** Starts the app as after an earlier login of alice on this gateway. */
    private void startLoggedIn() {
        storeGateway();
        SharedPreferences.Editor editor = prefs.edit();
        Statics.putPrefsUsername(editor, "alice");
        // The expiry is one hour (3,600,000 ms) after now, so the stored access token is not yet
        // past its expiry when the app starts.
        PrefsTokensKt.putTokens(editor, new TokenPrefs.Legacy(data.issueAccessToken("alice"),
                data.issueRefreshToken("alice"), System.currentTimeMillis() + 3600000));
        // The edits must be applied before startMain, or the activity would start without them.
        editor.apply();
        main = startMain().get();
        // The account section is polled until it becomes the logged-in fragment, because the swap
        // happens after startMain returns.
        waitFor("logged-in page", () -> main.mSectionsPagerAdapter.mSectionAccount instanceof AccountLoggedInFragment);
        assertEquals("alice", text(R.id.usernameLabel));
        // The jobs page's answer must not outlive the test
        waitFor("jobs list", () -> ((ListView) main.findViewById(R.id.jobListView)).getAdapter() != null);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void showsUserAndBalanceAndLogsOutAtGateway() {
        startLoggedIn();
        // The balance arrives after the page shows, so the label is polled until it reads 12.50
        // rather than read once.
        waitFor("balance", () -> "12.50".equals(text(R.id.balanceValueLabel)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.balanceValueLabel).getVisibility());

        main.findViewById(R.id.logoutButton).performClick();
        waitFor("login page", () -> main.mSectionsPagerAdapter.mSectionAccount instanceof AccountLoginFragment);
        assertFalse(Statics.hasValidRegistration(prefs));
        assertTrue("the gateway dropped alice's tokens", data.tokens.values().stream().noneMatch(t -> t.user.equals("alice")));
    }

    @Test
    public void balanceHiddenWhereConfigForbidsIt() {
        // Set before startLoggedIn so the config is in place when the logged-in page first loads.
        data.config.put("mobileshowbalance", "false");
        startLoggedIn();
        // Both balance views are hidden with INVISIBLE, not GONE, which is what these checks
        // require.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.balanceLabel).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.balanceValueLabel).getVisibility());
    }
}
