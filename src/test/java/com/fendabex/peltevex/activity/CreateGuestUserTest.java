/*
 * Drives the guest-account screen under Robolectric, starting from the account page's create
 * button in MainActivity and checking the gateway stub's user data. openGuestForm keeps
 * MainActivity in main, the start request it recorded in request and the built
 * CreateGuestUserActivity in guest; the tests later pass guest's result back to main through
 * request.intent. In the automatic mode only the email field shows, and the gateway names the
 * account from the email. In the manual mode the name and password fields show, and the submit
 * button only appears once both are filled. A taken email or name leaves the screen open with the
 * already-exists alert.
 */
package com.fendabex.peltevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fendabex.peltevex.AppTestBase;
import com.fendabex.peltevex.R;
import com.fendabex.peltevex.fragment.main.AccountLoggedInFragment;
import com.fendabex.peltevex.fragment.main.AccountLoginFragment;
import com.fendabex.peltevex.util.Statics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

public class CreateGuestUserTest extends AppTestBase {
    private MainActivity main;
    /**
     * The start MainActivity asked for; its intent routes guest's result back through
     * receiveResult.
     */
    private ShadowActivity.IntentForResult request;
    private CreateGuestUserActivity guest;

    /** Clicks the account page's guest button and opens the activity it asks for. */
    private void openGuestForm() {
        storeGateway();
        main = startMain().get();
        // The button below is looked up in the fragment's view, so both the login fragment and its
        // inflated view must exist first.
        waitFor("login page", () -> main.mSectionsPagerAdapter.mSectionAccount instanceof AccountLoginFragment
                && main.mSectionsPagerAdapter.mSectionAccount.getView() != null);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(AccountLoginFragment.POSITION);
        assertEquals(View.VISIBLE, main.findViewById(R.id.createUserAccountButton).getVisibility());
        main.findViewById(R.id.createUserAccountButton).performClick();
        // Robolectric only records the start, so the test builds the activity itself from the
        // recorded intent; setup() runs it through create, start and resume.
        request = shadowOf(main).getNextStartedActivityForResult();
        guest = Robolectric.buildActivity(CreateGuestUserActivity.class, request.intent).setup().get();
    }

    private void type(int id, String text) {
        ((TextView) guest.findViewById(id)).setText(text);
    }

    private int visibility(int id) {
        return guest.findViewById(id).getVisibility();
    }

    /** The app's threads that wait in a Looper of their own. */
    private static long loopingThreads() {
        // Counts threads with the JVM's default "Thread-" names whose stack shows Looper.loop, so
        // threads still parked in a looper can be found.
        return Thread.getAllStackTraces().entrySet().stream().filter(thread -> thread.getKey().getName().startsWith("Thread-")
                && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().equals("android.os.Looper") && frame.getMethodName().equals("loop"))).count();
    }

    /**
     * Checked again on each poll: false while there is no dialog or no message view, true only
     * when the message text equals alert_user_already_exists.
     */
    private BooleanSupplier alreadyExistsShown() {
        return () -> {
            TextView message = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            return message != null && guest.getString(R.string.alert_user_already_exists).equals(message.getText().toString());
        };
    }

    @Test
    public void autoModeAsksOnlyEmailGatewayMakesAccountAndAppLogsIn() {
        openGuestForm();
        assertEquals(View.INVISIBLE, visibility(R.id.guestAccountUsername));
        assertEquals(View.INVISIBLE, visibility(R.id.guestAccountPassword));
        assertEquals(View.INVISIBLE, visibility(R.id.guestAccountSubmitButton));
        type(R.id.guestAccountEmail, "carol@example.com");
        guest.findViewById(R.id.guestAccountSubmitButton).performClick();
        waitFor("account made", guest::isFinishing);
        assertTrue(data.users.containsKey("guest-carol"));

        // Hands guest's result code and intent to main as if guest had returned; main's login then
        // runs on that result.
        shadowOf(main).receiveResult(request.intent, shadowOf(guest).getResultCode(), shadowOf(guest).getResultIntent());
        waitFor("logged-in page", () -> main.mSectionsPagerAdapter.mSectionAccount instanceof AccountLoggedInFragment);
        assertEquals("guest-carol", Statics.getPrefsUsername(prefs));
        // A filled job list shows that main got past the login into the logged-in flow.
        waitFor("jobs list", () -> ((ListView) main.findViewById(R.id.jobListView)).getAdapter() != null);
    }

    @Test
    public void autoModeRefusesTakenEmail() {
        openGuestForm();
        type(R.id.guestAccountEmail, "bob@example.com");
        guest.findViewById(R.id.guestAccountSubmitButton).performClick();
        waitFor("already-exists alert", alreadyExistsShown());
        assertFalse(guest.isFinishing());
        // The stub still holds only its two users, so the refused email created nothing.
        assertEquals(2, data.users.size());
    }

    @Test
    public void manualModeAsksNameAndPasswordAndRefusesTakenName() {
        // Set before the form opens, so the config the app reads at that point already holds the
        // manual mode.
        data.config.put("logincreatemethod", "MANUAL");
        openGuestForm();
        assertEquals(View.VISIBLE, visibility(R.id.guestAccountUsername));
        assertEquals(View.VISIBLE, visibility(R.id.guestAccountPassword));
        type(R.id.guestAccountEmail, "dave@example.com");
        // alice is one of the stub's users, so this name is taken.
        type(R.id.guestAccountUsername, "alice");
        assertEquals(View.INVISIBLE, visibility(R.id.guestAccountSubmitButton));
        type(R.id.guestAccountPassword, "dave-pass");
        assertEquals(View.VISIBLE, visibility(R.id.guestAccountSubmitButton));
        guest.findViewById(R.id.guestAccountSubmitButton).performClick();
        waitFor("already-exists alert", alreadyExistsShown());
        assertFalse(guest.isFinishing());

        // The same screen is reused: email and password stay as typed, and only the name changes.
        type(R.id.guestAccountUsername, "dave");
        guest.findViewById(R.id.guestAccountSubmitButton).performClick();
        waitFor("account made", guest::isFinishing);
        assertEquals("dave-pass", data.users.get("dave").password);
        // The result intent carries the new user name under PARAMETER_USERNAME, which main uses
        // for its login.
        assertEquals("dave", shadowOf(guest).getResultIntent().getStringExtra(CreateGuestUserActivity.PARAMETER_USERNAME));
        // Both name checks have ended their threads
        assertEquals(0, loopingThreads());
    }
}
