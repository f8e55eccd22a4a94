/*
 * Runs a whole OAuth login through AppAuth against a local OAuth server. Before each test, the
 * server starts, AuthStateManager's per-process instance is cleared and a browser activity is
 * registered. The test clicks login and plays the browser itself with an HTTPS request. It then
 * passes the redirect back through AuthorizationManagementActivity and checks the logged-in pages,
 * the token refreshes and the logout. After each test, stopOAuth frees the server's port.
 */
package com.fendabex.peltevex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fendabex.peltevex.AppTestBase;
import com.fendabex.peltevex.R;
import com.fendabex.peltevex.activity.MainActivity;
import com.fendabex.peltevex.fragment.main.AccountLoggedInFragment;
import com.fendabex.peltevex.fragment.main.AccountLoginFragment;
import com.fendabex.peltevex.fragment.main.MyJobsFragment;

import net.openid.appauth.AuthorizationManagementActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

import stubs.OAuthStub;

public class OAuthLoginTest extends AppTestBase {
    private OAuthStub oauth;

    @Before
    public void startOAuthAndBrowser() throws Exception {
        oauth = new OAuthStub(data);
        oauth.start(OAuthStub.DEFAULT_PORT);
        // AuthStateManager is kept per process: an earlier test's one would hold that test's prefs
        Field instance = AuthStateManager.class.getDeclaredField("INSTANCE_REF");
        // The field is private, so reflection has to open it before it can be reset.
        instance.setAccessible(true);
        ((AtomicReference) instance.get(null)).set(new WeakReference<>(null));
        // The device's web browser, which AppAuth looks for before it builds a request
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        PackageInfo info = new PackageInfo();
        info.packageName = browser.getPackageName();
        info.signatures = new Signature[] {new Signature("01")};
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(info);
        packages.addActivityIfNotPresent(browser);
        // Browsable VIEW intents for http and https, the kind of request AppAuth opens in a
        // browser.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, filter);
    }

    @After
    public void stopOAuth() {
        oauth.stop();
    }

    @Test
    public void oAuthLoginRedeemsCodeAndAuthedCallsCarryFreshTokenUntilLogout() throws Exception {
        // AppAuth takes a token that ends within a minute as stale, so each authed call refreshes
        data.tokenLifeSeconds = 30;
        storeGateway();
        MainActivity main = startMain().get();
        // The login fragment must also have its view, or the visibility checks below could not
        // find its buttons.
        waitFor("login page", () -> main.mSectionsPagerAdapter.mSectionAccount instanceof AccountLoginFragment
                && main.mSectionsPagerAdapter.mSectionAccount.getView() != null);
        // With the stored gateway, the OAuth button shows and the legacy user name form is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.legacyLoginForm).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.loginOAuth).getVisibility());
        ViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(AccountLoginFragment.POSITION);

        main.findViewById(R.id.loginOAuth).performClick();
        // Robolectric only records the started activity, so the request's intent is rebuilt below
        // in a controller of AppAuth's management activity.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        ActivityController<AuthorizationManagementActivity> management =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, request.intent).setup();
        // The user signs in in the browser, which is sent on to the app's redirect URI
        Uri authorization = shadowOf(management.get()).getNextStartedActivity().getData();
        // The credentials are added to the authorization URI as extra query parameters, so a
        // single request signs in.
        HttpsURLConnection browser = (HttpsURLConnection) new URL(authorization.buildUpon().appendQueryParameter("username", "alice")
                .appendQueryParameter("password", "alice-pass").build().toString()).openConnection();
        browser.setSSLSocketFactory(OAuthServiceKt.getInsecureSocketFactory());
        // Redirects are not followed, so the Location header with the code can be read instead of
        // being fetched.
        browser.setInstanceFollowRedirects(false);
        Uri redirect = Uri.parse(browser.getHeaderField("Location"));
        // as RedirectUriReceiverActivity hands it on
        management.pause().newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(app, redirect)).resume();
        // The management activity's result code and intent go to MainActivity through its
        // activity-result path, as if the activity had finished.
        shadowOf(main).receiveResult(request.intent, shadowOf(management.get()).getResultCode(),
                shadowOf(management.get()).getResultIntent());

        waitFor("logged-in page", () -> main.mSectionsPagerAdapter.mSectionAccount instanceof AccountLoggedInFragment);
        // A finished login moves the pager on to the jobs page.
        assertEquals(MyJobsFragment.POSITION, pager.getCurrentItem());
        assertEquals("alice", Statics.getPrefsUsername(prefs));
        // The token source pref records that the tokens came from OAuth, not from the gateway's
        // own login.
        assertEquals(TokenSource.OAUTH, TokenSource.Companion.getTokenSource(prefs));
        waitFor("balance", () -> "12.50".equals(((TextView) main.findViewById(R.id.balanceValueLabel)).getText().toString()));
        waitFor("jobs list", () -> ((ListView) main.findViewById(R.id.jobListView)).getAdapter() != null);
        // More than one non-refresh token in data.tokens shows that an access token was issued
        // again after the login, the refresh that the 30-second life forces.
        assertTrue("refreshed by AppAuth", data.tokens.values().stream().filter(t -> !t.refresh).count() > 1);

        main.findViewById(R.id.logoutButton).performClick();
        waitFor("login page", () -> main.mSectionsPagerAdapter.mSectionAccount instanceof AccountLoginFragment);
        // After logout, the registration check fails and AuthStateManager holds no access token.
        assertFalse(Statics.hasValidRegistration(prefs));
        assertNull(AuthStateManager.Companion.getInstance(prefs).getCurrent().getAccessToken());
        // Logout also starts AppAuth's end-session request, whose intent sits in the authIntent
        // extra of the started activity.
        Intent endSession = shadowOf(main).getNextStartedActivityForResult().intent.getParcelableExtra("authIntent");
        assertTrue(endSession.getDataString().startsWith("https://localhost:7400/oauth/v1/logout?"));
        assertTrue(endSession.getData().getQueryParameter("id_token_hint").length() > 0);
    }
}
