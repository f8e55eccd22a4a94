package com.fendabex.peltevex;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.fendabex.peltevex.activity.MainActivity;
import com.fendabex.peltevex.fragment.main.AccountLoggedInFragment;
import com.fendabex.peltevex.fragment.main.AccountLoginFragment;
import com.fendabex.peltevex.util.InsecureConnectionBuilder;

import net.openid.appauth.AuthorizationManagementActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.time.Duration;

import stubs.CloudStub;
import stubs.OAuthStub;

/**
 * Starts the app on its host here (`mvn -q test -Pstart`, not in `mvn test`): the three stand-ins,
 * MainActivity pointed at the gateway by its settings, alice's OAuth login, then a screenshot of
 * each page in target/screenshots. The pom's profiles ask for native graphics where they load.
 */
@Config(qualifiers = "w400dp-h700dp-xhdpi")
public class StartApp extends AppTestBase {
    /**
     * The index is both the pager position and the file name prefix; page 1, for example, is saved
     * as 1-account.png.
     */
    private static final String[] PAGES = {"myjobs", "account", "settings", "help"};

    @Test
    public void start() throws Exception {
        OAuthStub oAuth = new OAuthStub(data);
        oAuth.start(OAuthStub.DEFAULT_PORT);
        CloudStub cloud = new CloudStub(data);
        cloud.start(CloudStub.DEFAULT_PORT);
        try {
            // Registered before the login click, so the OAuth library has a browser to pick when
            // the flow starts.
            standInBrowser();
            storeGateway();
            MainActivity main = startMain().get();
            // The account section field is read again on each poll because it is replaced once the
            // login succeeds; isAdded makes sure the page is attached.
            waitFor("login page", () -> main.mSectionsPagerAdapter.mSectionAccount instanceof AccountLoginFragment
                && main.mSectionsPagerAdapter.mSectionAccount.isAdded());
            ViewPager pager = main.findViewById(R.id.pager);
            // Jumps straight to the login page, without smooth scrolling, before its button is
            // clicked.
            pager.setCurrentItem(AccountLoginFragment.POSITION, false);
            logInAlice(main);
            waitFor("logged in", () -> main.mSectionsPagerAdapter.mSectionAccount instanceof AccountLoggedInFragment);
            ListView jobs = main.findViewById(R.id.jobListView);
            // The adapter is null until the list is first filled, so the wait ends only once at
            // least one job is shown.
            waitFor("jobs", () -> jobs.getAdapter() != null && !jobs.getAdapter().isEmpty());
            // Without native graphics the run ends here after the login and job checks; it returns
            // instead of failing.
            if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
                System.out.println("The app ran and logged in, but could not take screenshots: Robolectric's native"
                    + " graphics load on Linux x86_64 only, not on " + System.getProperty("os.arch") + ".");
                return;
            }
            File folder = new File("target/screenshots");
            folder.mkdirs();
            for (int page = 0; page < PAGES.length; page++) {
                pager.setCurrentItem(page, false);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // lets a page change's scroll end
                View root = main.getWindow().getDecorView();
                // Sized to the laid-out decor view; with w400dp-h700dp-xhdpi that is about 800 by
                // 1400 pixels.
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                File file = new File(folder, page + "-" + PAGES[page] + ".png");
                try (OutputStream out = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality value of 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Screenshot: " + file);
            }
        } finally {
            // Stopped here because AppTestBase's @After stops only the gateway.
            oAuth.stop();
            cloud.stop();
        }
    }

    /** A browser the OAuth library can pick; logInAlice plays its part. */
    private void standInBrowser() {
        ComponentName browser = new ComponentName("stand.in.browser", "stand.in.browser.B");
        PackageInfo info = new PackageInfo();
        info.packageName = browser.getPackageName();
        info.signatures = new Signature[] {new Signature("00")};
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(info);
        // Matches the VIEW intent for http and https links, with BROWSABLE, that the library sends
        // when it looks for browsers.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        packages.addActivityIfNotPresent(browser);
        packages.addIntentFilterForActivity(browser, filter);
    }

    /** Clicks the OAuth login, then plays the browser: signs alice in and hands the redirect to the app. */
    private void logInAlice(MainActivity main) throws Exception {
        main.findViewById(R.id.loginOAuth).performClick();
        // Robolectric does not launch started activities itself, so the intent the login started
        // for a result is built into a controller here.
        Intent manage = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<AuthorizationManagementActivity> flow =
            Robolectric.buildActivity(AuthorizationManagementActivity.class, manage).setup();
        Uri signIn = shadowOf(flow.get()).getNextStartedActivity().getData().buildUpon()
            .appendQueryParameter("username", "alice").appendQueryParameter("password", "alice-pass").build();
        HttpURLConnection connection = InsecureConnectionBuilder.INSTANCE.openConnection(signIn);
        // Redirects are not followed, so the Location header, which carries the authorization
        // response for the app, can be read.
        connection.setInstanceFollowRedirects(false);
        Uri redirect = Uri.parse(connection.getHeaderField("Location"));
        // Pausing and delivering a new intent brings the redirect to the running flow as a
        // browser's return would; the flow then sets its result.
        flow.pause().newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(app, redirect)).resume();
        // The flow's result goes back to MainActivity under the same intent that started it, which
        // completes the login.
        shadowOf(main).receiveResult(manage, shadowOf(flow.get()).getResultCode(), shadowOf(flow.get()).getResultIntent());
    }
}
