/*
 * Tests the job details screen opened from a row of alice's recent jobs, using the jobs-page
 * helpers of MyJobsTestBase. Before each test alice logs in, and the page is polled until it lists
 * two jobs: row 0 is Quarterly report.pdf (1001) and row 1 is Team photo.jpg (1002). details()
 * taps a row's details button, keeps the started intent and builds the screen. finish() answers
 * that intent with the screen's result so the jobs page acts on it, often followed by a confirm
 * press and a printer pick. The page-range tests turn the popup's two pickers through turn(),
 * which also fires the change listener.
 */
package com.fendabex.peltevex.activity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.fendabex.peltevex.R;
import com.fendabex.peltevex.fragment.main.MyJobsFragment;
import com.fendabex.peltevex.fragment.main.MyJobsTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.StubData;

public class JobDetailsActivityTest extends MyJobsTestBase {
    private MyJobsFragment jobs;
    /**
     * The intent of the last details screen that was started; finish answers this request.
     */
    private Intent request;

    @Before
    public void openRecentJobs() {
        login("alice");
        jobs = openJobs();
        waitFor("recent jobs", () -> names(jobs).size() == 2);
    }

    /** Taps the row's details button and runs the screen it starts. */
    private JobDetailsActivity details(int position) {
        row(jobs, position).findViewById(R.id.detailsRowButton).performClick();
        request = started();
        return Robolectric.buildActivity(JobDetailsActivity.class, request).setup().get();
    }

    /** Hands the screen's result back to the jobs page. */
    private void finish(JobDetailsActivity details) {
        answer(request, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
    }

    private PopupWindow pageRange(JobDetailsActivity details) {
        details.findViewById(R.id.jobDetailsPageRangeButton).performClick();
        // The page-range button shows a PopupWindow, read back as the app's latest one.
        return shadowOf(app).getLatestPopupWindow();
    }

    /** Turns the wheel to the value, as the user's swipe would. */
    private static void turn(NumberPicker picker, int value) {
        // NumberPicker.setValue does not call the OnValueChangeListener, so the listener is called
        // by hand with the old and new values, as a swipe would do.
        int old = picker.getValue();
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    @Test
    public void jobPrintedFromItsDetailsReachesTheGatewayWithTheChosenOptions() {
        JobDetailsActivity details = details(0);
        ((EditText) details.findViewById(R.id.jobDetailsCopiesField)).setText("2");
        PopupWindow popup = pageRange(details);
        // Only from is turned, yet pageTo ends at 3, so 3 is the to picker's starting value here.
        turn(popup.getContentView().findViewById(R.id.pageFromPicker), 2);
        popup.getContentView().findViewById(R.id.pageRangeOKButton).performClick();
        details.findViewById(R.id.jobDetailsPrintButton).performClick();
        finish(details);
        // Confirms the jobs page's dialog; the picker that follows is answered with P101 (Floor 1
        // Mono).
        press(DialogInterface.BUTTON_POSITIVE);
        answer(started(), Activity.RESULT_OK, new Intent().putExtra("parameter_printerid", "P101"));

        // A printed job leaves the recent list, leaving only row 1.
        waitFor("printed job gone", () -> names(jobs).equals(asList("Team photo.jpg")));
        StubData.Job job = data.findJob("1001");
        assertEquals("P101", job.printerId);
        assertEquals(2, job.copies);
        assertEquals(2, job.pageFrom);
        assertEquals(3, job.pageTo);
        // This screen sets no greyscale choice, so the job keeps null.
        assertNull(job.greyscale);
    }

    @Test
    public void jobDeletedFromItsDetailsIsGone() {
        JobDetailsActivity details = details(1);
        details.findViewById(R.id.jobDetailsDeleteButton).performClick();
        finish(details);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("deleted job gone", () -> names(jobs).equals(asList("Quarterly report.pdf")));
        // Row 1 is job 1002, so the stub no longer has it.
        assertNull(data.findJob("1002"));
    }

    @Test
    public void pageRangePopupKeepsToAtLeastFrom() {
        PopupWindow popup = pageRange(details(0));
        NumberPicker from = popup.getContentView().findViewById(R.id.pageFromPicker);
        NumberPicker to = popup.getContentView().findViewById(R.id.pageToPicker);
        // Trace: to is 2, then from 3 pushes to up to 3; to 2 below from 3 then leaves the range
        // empty and OK disabled.
        turn(to, 2);
        turn(from, 3);
        assertEquals(3, to.getValue());
        turn(to, 2);
        assertFalse(popup.getContentView().findViewById(R.id.pageRangeOKButton).isEnabled());
    }

    @Test
    public void pageRangeDoneFollowsFromMovedBelowOrAboveTo() {
        PopupWindow popup = pageRange(details(0));
        NumberPicker from = popup.getContentView().findViewById(R.id.pageFromPicker);
        NumberPicker to = popup.getContentView().findViewById(R.id.pageToPicker);
        View done = popup.getContentView().findViewById(R.id.pageRangeOKButton);
        // Trace: from 2 and to 1 is invalid, and moving from down to 1 makes 1–1 valid. from 2
        // pushes to to 2, and to 1 is invalid again. from 3 pushes to up to 3, and from 2 then
        // leaves to at 3.
        turn(from, 2);
        turn(to, 1);
        turn(from, 1);
        assertTrue(done.isEnabled());
        turn(from, 2);
        turn(to, 1);
        turn(from, 3);
        assertTrue(done.isEnabled());
        turn(from, 2);
        assertEquals(3, to.getValue());
    }
}
