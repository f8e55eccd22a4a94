package com.fendabex.peltevex.fragment.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fendabex.peltevex.AppTestBase;
import com.fendabex.peltevex.R;
import com.fendabex.peltevex.activity.MainActivity;
import com.fendabex.peltevex.util.PrefsTokensKt;
import com.fendabex.peltevex.util.Statics;
import com.fendabex.peltevex.util.TokenPrefs;
import com.peltevex.mobilegateway.connectivity.result.PrintJob;

import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Opens MainActivity's My jobs page against the gateway stand-in and works its views. */
public abstract class MyJobsTestBase extends AppTestBase {
    /**
     * Kept so that tests can pause and resume the activity.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    @Before
    public void storeGatewayForJobs() {
        storeGateway();
    }

    /** Stores the user and the gateway's tokens as the app does after a login. */
    protected void login(String user) {
        SharedPreferences.Editor editor = prefs.edit();
        Statics.putPrefsUsername(editor, user);
        PrefsTokensKt.putTokens(editor, new TokenPrefs.Legacy(data.issueAccessToken(user), data.issueRefreshToken(user),
                System.currentTimeMillis() + data.tokenLifeSeconds * 1000L));
        editor.apply();
    }

    protected MyJobsFragment openJobs() {
        controller = startMain();
        main = controller.get();
        // The wait needs both the fragment type and its inflated view, because view() goes through
        // getView and fails while that is null.
        waitFor("the jobs page", () -> main.mSectionsPagerAdapter.getItem(MyJobsFragment.POSITION) instanceof MyJobsFragment
                && main.mSectionsPagerAdapter.getItem(MyJobsFragment.POSITION).getView() != null);
        return (MyJobsFragment) main.mSectionsPagerAdapter.getItem(MyJobsFragment.POSITION);
    }

    protected static <T extends View> T view(MyJobsFragment jobs, int id) {
        return jobs.getView().findViewById(id);
    }

    protected static List<String> names(MyJobsFragment jobs) {
        ListAdapter adapter = ((ListView) view(jobs, R.id.jobListView)).getAdapter();
        List<String> names = new ArrayList<>();
        // A null adapter, as before the first load, gives an empty list instead of failing; every
        // item is cast to PrintJob.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) names.add(((PrintJob) adapter.getItem(i)).getName());
        return names;
    }

    /** The row the list shows for the job at this position. */
    protected static View row(MyJobsFragment jobs, int position) {
        ListView list = view(jobs, R.id.jobListView);
        // A fresh row is built from the adapter rather than found among the list's children, so it
        // works before any layout; tests click it, so the selection handling must sit on the row
        // itself.
        return list.getAdapter().getView(position, null, list);
    }

    protected static String middleText(MyJobsFragment jobs) {
        return ((TextView) view(jobs, R.id.tlbMiddleButton)).getText().toString();
    }

    /** The alert showing now (not a progress dialog). */
    protected static AlertDialog alert() {
        // Polls until the latest dialog is showing and is not a ProgressDialog, so a progress
        // dialog shown while the gateway works is skipped; the cast below expects an AlertDialog.
        waitFor("an alert", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String alertMessage() {
        return ((TextView) alert().findViewById(android.R.id.message)).getText().toString();
    }

    protected static void press(int button) {
        alert().getButton(button).performClick();
        // Idling the main looper runs the work the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity the page started last, which the test answers in its place. */
    protected Intent started() {
        // Each call takes the next recorded start, so a second call returns the one after; with
        // none left the result is null and reading intent throws.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    protected void answer(Intent request, int resultCode, Intent result) {
        // The result is delivered to the page for this request, then idling runs what the page
        // does with it.
        shadowOf(main).receiveResult(request, resultCode, result);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
