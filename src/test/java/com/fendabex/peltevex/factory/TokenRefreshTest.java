/*
 * Tests refreshing the stored login tokens before authed gateway calls, and what follows when the
 * gateway refuses a refresh. storeTokens writes a user name and a Legacy token set (access token,
 * refresh token, expiry in epoch milliseconds) into prefs, and stored() reads them back. The stub
 * issues, revokes and checks tokens. Tokens with under five seconds left are refreshed; a refused
 * refresh clears the registration and leads the app to the login page, without an exception
 * escaping from one of the app's threads.
 */
package com.fendabex.peltevex.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fendabex.peltevex.AppTestBase;
import com.fendabex.peltevex.R;
import com.fendabex.peltevex.activity.MainActivity;
import com.fendabex.peltevex.fragment.main.AccountLoginFragment;
import com.fendabex.peltevex.fragment.main.MyJobsFragment;
import com.fendabex.peltevex.util.PrefsTokensKt;
import com.fendabex.peltevex.util.Statics;
import com.fendabex.peltevex.util.TokenPrefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TokenRefreshTest extends AppTestBase {

    private void storeTokens(String username, String accessToken, String refreshToken, long expiry) {
        SharedPreferences.Editor editor = prefs.edit();
        Statics.putPrefsUsername(editor, username);
        PrefsTokensKt.putTokens(editor, new TokenPrefs.Legacy(accessToken, refreshToken, expiry));
        editor.apply();
    }

    private TokenPrefs.Legacy stored() {
        // The cast relies on storeTokens having written the Legacy form.
        return (TokenPrefs.Legacy) TokenPrefs.Companion.getTokenPrefs(prefs);
    }

    @Test
    public void tokenNearExpiryIsRefreshedBeforeAuthedCall() {
        storeGateway();
        // The gateway no longer takes this access token: only a refreshed one gets alice's balance
        storeTokens("alice", "stale", data.issueRefreshToken("alice"), System.currentTimeMillis() + 4000);
        MainActivity main = startMain().get();
        waitFor("balance", () -> main.findViewById(R.id.balanceValueLabel) != null
                && "12.50".equals(((TextView) main.findViewById(R.id.balanceValueLabel)).getText().toString()));

        // The access token now in prefs is one the stub treats as valid.
        assertTrue(data.tokens.get(stored().getAccessToken()).isValidAccess());
        waitFor("jobs list", () -> ((ListView) main.findViewById(R.id.jobListView)).getAdapter() != null);
    }

    @Test
    public void onlyTokensWithinFiveSecondsOfExpiryAreRefreshed() throws Exception {
        storeGateway();
        MainActivity main = startMain().get();
        waitFor("server config", () -> main.mSectionsPagerAdapter.mSectionAccount instanceof AccountLoginFragment);
        String refreshToken = data.issueRefreshToken("alice");
        // 7000 ms left is outside the five-second window, so the stored token is kept.
        storeTokens("", "current", refreshToken, System.currentTimeMillis() + 7000);
        main.newAuthedGatewayClient();
        assertEquals("current", stored().getAccessToken());

        // 4500 ms left is inside the window, so a new token replaces "current".
        storeTokens("", "current", refreshToken, System.currentTimeMillis() + 4500);
        main.newAuthedGatewayClient();
        assertNotEquals("current", stored().getAccessToken());
        // The new expiry lies beyond now plus the token life less 60 seconds, so it comes from the
        // refresh and not from the old 4500 ms.
        assertTrue(stored().getExpiry() > System.currentTimeMillis() + (data.tokenLifeSeconds - 60) * 1000);
    }

    @Test
    public void refusedRefreshResetsLoginAndJobsPageSendsToAccount() {
        storeGateway();
        // With the balance hidden, the refused refresh is left to the jobs page's call.
        data.config.put("mobileshowbalance", "false");
        // The expiry is already a second past, and the tokens are revoked before start, so the
        // refresh is refused.
        storeTokens("alice", data.issueAccessToken("alice"), data.issueRefreshToken("alice"), System.currentTimeMillis() - 1000);
        data.revokeTokens("alice");
        MainActivity main = startMain().get();
        ViewPager pager = main.findViewById(R.id.pager);
        // The app opens on the jobs page; the move to the account page comes only after the
        // refusal.
        assertEquals(MyJobsFragment.POSITION, pager.getCurrentItem());
        waitFor("account page", () -> pager.getCurrentItem() == AccountLoginFragment.POSITION);

        assertFalse(Statics.hasValidRegistration(prefs));
        // The refusal empties the stored access token as well as clearing the registration.
        assertEquals("", stored().getAccessToken());
        waitFor("login page", () -> main.mSectionsPagerAdapter.mSectionAccount instanceof AccountLoginFragment);
    }

    @Test
    public void refusedRefreshOfTheBalanceCallLeadsToTheLoginPage() {
        storeGateway();
        // The jobs page asks nothing without release codes, so only the balance call refreshes
        data.config.put("printmode", "Privacy_ReleaseCode");
        storeTokens("alice", data.issueAccessToken("alice"), data.issueRefreshToken("alice"), System.currentTimeMillis() - 1000);
        data.revokeTokens("alice");
        // On a device an exception left in one of the app's threads ends the app
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Exceptions from any thread are collected instead of ending the run; the old handler
        // comes back in finally so later tests keep it.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            MainActivity main = startMain().get();
            // Waits until the login page is inflated and no progress dialog is still showing, so
            // the balance call has finished.
            waitFor("login page", () -> main.mSectionsPagerAdapter.mSectionAccount instanceof AccountLoginFragment
                    && main.mSectionsPagerAdapter.mSectionAccount.getView() != null
                    && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // No thread ended with an uncaught exception.
        assertEquals(List.of(), crashes);
        assertFalse(Statics.hasValidRegistration(prefs));
    }
}
