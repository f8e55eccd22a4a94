package com.fendabex.peltevex.fragment.main;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import com.fendabex.peltevex.R;
import com.fendabex.peltevex.activity.PrinterManagerActivity;
import com.fendabex.peltevex.util.Statics;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubData;

public class MyJobsFragmentTest extends MyJobsTestBase {

    /**
     * Adds a history job owned by the test user with a fresh id from newJobId, so only its status
     * decides whether the history list may show it.
     */
    private void addHistoryJob(String name, int status) {
        StubData.Job job = new StubData.Job();
        job.id = data.newJobId();
        job.owner = "alice";
        job.name = name;
        job.status = status;
        job.history = true;
        data.jobs.add(job);
    }

    private void click(MyJobsFragment jobs, int id) {
        view(jobs, id).performClick();
    }

    /** Taps Scan and answers with what the scanner app would read from the code. */
    private void scan(MyJobsFragment jobs, String content) {
        // With no row selected the middle toolbar button acts as Scan; the scanner's result comes
        // back through answer with the SCAN_RESULT extras.
        click(jobs, R.id.tlbMiddleButton);
        answer(started(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", content).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
    }

    @Test
    public void recentAndHistoryListsOfTheUserLeaveOutStatuses50_55And95() {
        // Statuses 50 and 55 are put into the history so the test can show they are left out; only
        // Minutes.docx must remain there.
        addHistoryJob("Held back.pdf", 50);
        addHistoryJob("Failed.pdf", 55);
        login("alice");
        MyJobsFragment jobs = openJobs();
        // The recent list must hold exactly these two names, in this order.
        waitFor("recent jobs", () -> names(jobs).equals(asList("Quarterly report.pdf", "Team photo.jpg")));
        assertEquals(View.VISIBLE, view(jobs, R.id.historyButton).getVisibility());

        click(jobs, R.id.historyButton);
        waitFor("history jobs", () -> names(jobs).equals(asList("Minutes.docx")));
        // In the history list the left toolbar button, which selects every row elsewhere, is
        // hidden.
        assertEquals(View.INVISIBLE, view(jobs, R.id.tlbLeftButton).getVisibility());
    }

    @Test
    public void releaseCodeModeListsTheKeptCodesJobsAndAlertsWithoutCodes() {
        // No login is stored, because in release-code mode the lists come from kept release codes
        // rather than from a user.
        data.config.put("printmode", "Privacy_ReleaseCode");
        MyJobsFragment jobs = openJobs();
        click(jobs, R.id.recentButton);
        // With an empty code queue the page alerts instead of loading, and the alert must be
        // dismissed before the next tap.
        assertEquals(app.getString(R.string.info_no_releasecodes), alertMessage());
        press(DialogInterface.BUTTON_POSITIVE);

        // Pushing a code into the app's queue makes the next Recent tap list that code's jobs.
        Statics.getReleaseCodeQueue(app).pushReleaseCode("482913");
        click(jobs, R.id.recentButton);
        waitFor("jobs of the code", () -> names(jobs).equals(asList("Flyer.pdf")));
        click(jobs, R.id.historyButton);
        waitFor("history of the code", () -> names(jobs).equals(asList("Poster.pdf")));
    }

    @Test
    public void listButtonsFollowMobileShowHistoryAndRelease() {
        // With release hidden the page forces the history list and hides both radio buttons.
        data.config.put("mobileshowrelease", "false");
        login("alice");
        MyJobsFragment jobs = openJobs();
        RadioButton recent = view(jobs, R.id.recentButton);
        RadioButton history = view(jobs, R.id.historyButton);
        waitFor("history forced", () -> names(jobs).equals(asList("Minutes.docx")));
        assertTrue(history.isChecked());
        assertEquals(View.INVISIBLE, history.getVisibility());
        assertEquals(View.INVISIBLE, recent.getVisibility());

        // The user comes back to the app after the gateway's config changed
        data.config.put("mobileshowrelease", "true");
        data.config.put("mobileshowhistory", "false");
        // After the config now turns history off, a pause and resume must switch to Recent, load
        // its jobs and keep the history button hidden.
        controller.pause().resume();
        waitFor("recent forced", () -> recent.isChecked() && names(jobs).equals(asList("Quarterly report.pdf", "Team photo.jpg")));
        assertEquals(View.INVISIBLE, history.getVisibility());
    }

    @Test
    public void withoutLoginInAnAuthenticatedModeAlertsNotRegistered() {
        // No login is stored, so tapping Recent must alert that the app is not registered and must
        // load no jobs.
        MyJobsFragment jobs = openJobs();
        click(jobs, R.id.recentButton);
        assertEquals(app.getString(R.string.info_txt_NoReg), alertMessage());
        assertTrue(names(jobs).isEmpty());
    }

    @Test
    public void selectedJobsAreDeletedAfterConfirmationAndTheListReloads() {
        login("alice");
        MyJobsFragment jobs = openJobs();
        waitFor("recent jobs", () -> names(jobs).size() == 2);
        // The left button selects both rows, so the delete confirmation counts 2, and pressing the
        // negative button must delete nothing.
        click(jobs, R.id.tlbLeftButton);
        click(jobs, R.id.tlbRightBtn);
        assertEquals(String.format(app.getString(R.string.request_deleteXjobs), 2), alertMessage());
        press(DialogInterface.BUTTON_NEGATIVE);

        row(jobs, 0).performClick(); // takes the first job out of the selection
        // With one job still selected the middle toolbar button reads Print.
        assertEquals(app.getString(R.string.misc_print), middleText(jobs));
        click(jobs, R.id.tlbRightBtn);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("list reloaded", () -> names(jobs).equals(asList("Quarterly report.pdf")));
        // Only job 1002, the second row and the one still selected, is gone; 1001 survives both
        // the cancelled and the confirmed delete.
        assertNull(data.findJob("1002"));
        assertNotNull("Cancel deleted nothing", data.findJob("1001"));
        // After the reload nothing is selected, so the delete button is hidden again.
        assertEquals(View.INVISIBLE, view(jobs, R.id.tlbRightBtn).getVisibility());
    }

    @Test
    public void deletingAJobGoneFromTheGatewayAlertsAndEndsTheProgress() {
        login("alice");
        MyJobsFragment jobs = openJobs();
        waitFor("recent jobs", () -> names(jobs).size() == 2);
        row(jobs, 0).performClick();
        data.jobs.remove(data.findJob("1001")); // printed elsewhere meanwhile
        click(jobs, R.id.tlbRightBtn);
        press(DialogInterface.BUTTON_POSITIVE);
        // The wait needs both the reload and no ProgressDialog still showing, so a progress dialog
        // left open after the error fails the test.
        waitFor("list reloaded, no progress showing", () -> names(jobs).equals(asList("Team photo.jpg"))
                && ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof AlertDialog
                && "Unknown job: 1001".equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))));
    }

    @Test
    public void selectedJobsArePrintedOnThePickedOrScannedPrinter() {
        login("alice");
        MyJobsFragment jobs = openJobs();
        waitFor("recent jobs", () -> names(jobs).size() == 2);
        row(jobs, 0).performClick();
        // With one row selected and no printer scanned, confirming Print opens
        // PrinterManagerActivity to pick a printer.
        click(jobs, R.id.tlbMiddleButton);
        assertEquals(String.format(app.getString(R.string.request_printXjobs), 1), alertMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent picker = started();
        assertEquals(PrinterManagerActivity.class.getName(), picker.getComponent().getClassName());
        // The default true makes a missing extra fail this check as well as a true one.
        assertFalse(picker.getBooleanExtra("parameter_context", true));
        answer(picker, Activity.RESULT_OK, new Intent().putExtra("parameter_printerid", "P101"));
        waitFor("printed job gone", () -> names(jobs).equals(asList("Team photo.jpg")));
        assertEquals("P101", data.findJob("1001").printerId);
        assertTrue(data.findJob("1001").history);

        // Once a printer is scanned it is used directly: confirming Print below starts no picker
        // activity.
        scan(jobs, "P100");
        waitFor("scanned printer", () -> middleText(jobs).endsWith("Floor 1 Colour"));
        row(jobs, 0).performClick();
        click(jobs, R.id.tlbMiddleButton);
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        waitFor("list empty", () -> names(jobs).isEmpty());
        assertEquals("P100", data.findJob("1002").printerId);
    }

    @Test
    public void scannedPrinterIdsAreCheckedForReleaseAndNamedOnTheToolbar() {
        login("alice");
        MyJobsFragment jobs = openJobs();
        // Before any scan, and with nothing selected, the middle button shows the scan label.
        waitFor("scan button", () -> middleText(jobs).equals(app.getString(R.string.button_label_scan_printer)));
        String scanned = app.getString(R.string.misc_scanned) + ": ";
        scan(jobs, "P100");
        waitFor("raw id", () -> middleText(jobs).equals(scanned + "Floor 1 Colour"));
        scan(jobs, "eop://printsrv/?pid=P200&r=newscanner");
        waitFor("pid", () -> middleText(jobs).equals(scanned + "Floor 2 Plotter"));
        // P900 is not offered to mobile devices: the gateway finds it only for releasing jobs
        scan(jobs, "eop://?ipid=P900&iu=printsrv/api&eu=printsrv&cid=app");
        waitFor("ipid", () -> middleText(jobs).equals(scanned + "Finance Cheques"));

        // A link with neither pid nor ipid raises a parsing alert and keeps the printer scanned
        // before it.
        scan(jobs, "eop://printsrv/?r=newscanner");
        assertEquals(app.getString(R.string.alert_error_on_parsing_qrcode), alertMessage());
        assertEquals(scanned + "Finance Cheques", middleText(jobs));
    }

    @Test
    public void rowTappedAfterARejectedJobLeavesThePrintOfTheConfirmedJobs() {
        login("alice");
        MyJobsFragment jobs = openJobs();
        waitFor("recent jobs", () -> names(jobs).size() == 2);
        // The left button selects both jobs and Print is confirmed, which opens the printer
        // picker.
        click(jobs, R.id.tlbLeftButton);
        click(jobs, R.id.tlbMiddleButton);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent picker = started();
        data.findJob("1001").history = true; // printed meanwhile elsewhere: the gateway rejects it
        // Held here, the gateway answers the rejection but waits with the second job's printer
        synchronized (data.printers) {
            answer(picker, Activity.RESULT_OK, new Intent().putExtra("parameter_printerid", "P101"));
            assertEquals("Job already printed: 1001", alertMessage());
            press(DialogInterface.BUTTON_POSITIVE);
            // A row tapped while the print is still held must not change the jobs already
            // confirmed; job 1002 still goes to P101.
            row(jobs, 1).performClick();
        }
        waitFor("list reloaded", () -> names(jobs).isEmpty());
        assertEquals("P101", data.findJob("1002").printerId);
    }
}
