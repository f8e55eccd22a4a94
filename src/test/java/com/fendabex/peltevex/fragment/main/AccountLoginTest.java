package com.fendabex.peltevex.fragment.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fendabex.peltevex.AppTestBase;
import com.fendabex.peltevex.R;
import com.fendabex.peltevex.activity.MainActivity;
import com.fendabex.peltevex.util.Statics;
import com.fendabex.peltevex.util.TokenPrefs;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class AccountLoginTest extends AppTestBase {
    private MainActivity main;

    /** Opens the account page and types the user's name and password. */
    private void typeOnLoginPage(String username, String password) {
        storeGateway();
        main = startMain().get();
        // The fragment's view must exist as well, since the text fields below are looked up
        // through the activity and are not there before it is inflated.
        waitFor("login page", () -> main.mSectionsPagerAdapter.mSectionAccount instanceof AccountLoginFragment
                && main.mSectionsPagerAdapter.mSectionAccount.getView() != null);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(AccountLoginFragment.POSITION);
        ((TextView) main.findViewById(R.id.usernameTextField)).setText(username);
        ((TextView) main.findViewById(R.id.passwordTextField)).setText(password);
    }

    private void loginAndWait() {
        main.findViewById(R.id.loginButton).performClick();
        waitFor("logged-in page", () -> main.mSectionsPagerAdapter.mSectionAccount instanceof AccountLoggedInFragment);
        // The jobs page's answer must not outlive the test
        waitFor("jobs list", () -> ((ListView) main.findViewById(R.id.jobListView)).getAdapter() != null);
    }

    @Test
    public void loginKeepsTokensShowsLoggedInAndMovesToMyJobs() {
        typeOnLoginPage("alice", "");
        // With an empty password the login button stays invisible, and typing a password makes it
        // visible.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.loginButton).getVisibility());
        ((TextView) main.findViewById(R.id.passwordTextField)).setText("alice-pass");
        assertEquals(View.VISIBLE, main.findViewById(R.id.loginButton).getVisibility());
        long expected = System.currentTimeMillis() + data.tokenLifeSeconds * 1000;
        loginAndWait();

        assertEquals("alice", Statics.getPrefsUsername(prefs));
        // The cast expects the Legacy token variant; any other stored variant throws
        // ClassCastException.
        TokenPrefs.Legacy tokens = (TokenPrefs.Legacy) TokenPrefs.Companion.getTokenPrefs(prefs);
        assertTrue(data.tokens.get(tokens.getAccessToken()).isValidAccess());
        assertTrue(data.tokens.get(tokens.getRefreshToken()).refresh);
        assertTrue(tokens.getExpiry() >= expected && tokens.getExpiry() < expected + 60000);
        // A successful login also moves the pager to the My jobs page.
        assertEquals(MyJobsFragment.POSITION, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void legacyGatewayLogsInWithValidateUser() {
        // Set before the activity starts, so the gateway version stored on first contact is the
        // legacy one checked below.
        data.legacy = true;
        typeOnLoginPage("bob", "bob-pass");
        loginAndWait();
        // The 4.x gateway knows no "login" action, so only validateuser can have let bob in
        assertEquals("4.2.10", Statics.getPrefsGatewayVersion(prefs));
        assertEquals("bob", Statics.getPrefsUsername(prefs));
        assertTrue(data.tokens.isEmpty());
    }

    @Test
    public void wrongPasswordShowsGatewayMessage() {
        typeOnLoginPage("alice", "wrong");
        main.findViewById(R.id.loginButton).performClick();
        waitFor("the gateway's message", () -> {
            // getLatestDialog is null until some dialog has shown, so it is checked before its
            // message view is read.
            TextView message = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            return message != null && "Wrong password".equals(message.getText().toString());
        });
        // A failed login stores no registration and keeps the login fragment in place.
        assertFalse(Statics.hasValidRegistration(prefs));
        assertTrue(main.mSectionsPagerAdapter.mSectionAccount instanceof AccountLoginFragment);
    }

    @Test
    public void loginPageFollowsAConfigChangeWhileShown() {
        storeGateway();
        // The controller is kept, not just the activity, so the test can pause and resume it
        // later.
        ActivityController<MainActivity> controller = startMain();
        main = controller.get();
        waitFor("guest button", () -> main.findViewById(R.id.createUserAccountButton) != null
                && main.findViewById(R.id.createUserAccountButton).getVisibility() == View.VISIBLE);
        // The user comes back to the app after the gateway stopped offering guest accounts
        data.config.put("logincreateenabled", "false");
        // A pause and resume, without restarting the activity, must be enough for the page to pick
        // up the changed config.
        controller.pause().resume();
        waitFor("guest button hidden", () -> main.findViewById(R.id.createUserAccountButton).getVisibility() == View.INVISIBLE);
    }
}
