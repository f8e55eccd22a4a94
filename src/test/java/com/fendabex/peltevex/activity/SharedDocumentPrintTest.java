/*
 * Covers printing content shared into MainActivity through ACTION_SEND: a PDF stream after a login
 * dialog, a web address in release-code mode, and a share with nothing in it. The content
 * resolver's shadow serves the PDF bytes and a display-name cursor for the shared URI.
 * chooseOptionsAndPrinter, which FileExplorePrintTest also uses, answers the output options
 * request (200) and then the printer request (100). sentJob waits for Statics.isOpenInContext to
 * turn false and returns the eighth stub job, since the stub starts with seven.
 */
package com.fendabex.peltevex.activity;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fendabex.peltevex.AppTestBase;
import com.fendabex.peltevex.R;
import com.fendabex.peltevex.util.Statics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;

import stubs.StubData;

public class SharedDocumentPrintTest extends AppTestBase {
    /**
     * ISO_8859_1 turns each character into one byte, so the array matches the text byte for byte.
     */
    static final byte[] PDF = "%PDF-1.4\n1 0 obj << /Type /Page >> endobj\n%%EOF\n".getBytes(ISO_8859_1);

    @Test
    public void sharedPdfIsPrintedAfterLoginOnPickedPrinter() {
        storeGateway();
        Uri uri = Uri.parse("content://com.example.files/document/7");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)).setup().get();
        // These are set only after setup(); the test relies on the document being read later in
        // the workflow, after the login below.
        ShadowContentResolver files = shadowOf(main.getContentResolver());
        files.registerInputStream(uri, new ByteArrayInputStream(PDF));
        files.setCursor(uri, displayName("report.pdf"));

        // Polls until the latest dialog holds btnLogin, which tells the login dialog apart from
        // any other dialog.
        waitFor("login dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btnLogin) != null);
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.txtUsername)).setText("alice");
        ((EditText) login.findViewById(R.id.txtPassword)).setText("alice-pass");
        login.findViewById(R.id.btnLogin).performClick();
        chooseOptionsAndPrinter(main, "2", true, "Floor 1", "Floor 1 Mono");

        StubData.Job job = sentJob();
        assertEquals("alice", job.owner);
        assertEquals("report.pdf", job.name);
        assertArrayEquals(PDF, job.document);
        assertEquals("P101", job.printerId);
        assertEquals(2, job.copies);
        // The checked greyscale box reaches the job as Boolean.TRUE.
        assertEquals(Boolean.TRUE, job.greyscale);
    }

    @Test
    public void sharedWebAddressIsPrintedByUrlAndItsReleaseCodeKeptAndShown() {
        // The print mode is put into the stub's config before the gateway is stored, so
        // release-code mode holds from the start.
        data.config.put("printmode", "Privacy_ReleaseCode");
        storeGateway();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://example.com/news/today")).setup().get();
        // No login in release-code mode.
        chooseOptionsAndPrinter(main, "", false, app.getString(R.string.misc_default), "Reception");

        StubData.Job job = sentJob();
        assertEquals(StubData.TYPE_URL, job.type);
        assertEquals("https://example.com/news/today", job.url);
        assertEquals("today", job.name);
        assertEquals("P300", job.printerId);
        assertFalse(job.releaseCode.isEmpty());
        // The new code is appended to the release-code queue in prefs, so the queue's text ends
        // with it.
        assertTrue(Statics.getReleaseCodeQueue(prefs).toString().endsWith(job.releaseCode));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The closing alert is the info_recent_releasecode text followed directly by the code.
        assertEquals(app.getString(R.string.info_recent_releasecode) + job.releaseCode, message.getText().toString());
    }

    @Test
    public void shareWithoutADocumentEndsWithAnAlert() {
        data.config.put("printmode", "Privacy_ReleaseCode");
        storeGateway();
        // The share has a type but no EXTRA_TEXT, so there is nothing to print.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")).setup().get();
        chooseOptionsAndPrinter(main, "", false, app.getString(R.string.misc_default), "Reception");
        waitFor("the workflow's end", () -> !Statics.isOpenInContext);
        // The stub's seven starting jobs are unchanged, so nothing was sent.
        assertEquals(7, data.jobs.size());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The alert shows the class name of the NullPointerException the workflow met.
        assertEquals(NullPointerException.class.getName(), message.getText().toString());
    }

    /**
     * Answers the output options (request 200) through SubmitJobOutputOptionsActivity and the
     * printer (request 100) through PrinterManagerActivity, as the user does.
     */
    static void chooseOptionsAndPrinter(MainActivity main, String copies, boolean greyscale, String group, String printer) {
        ShadowActivity shadow = shadowOf(main);
        // peek leaves the request queued, so the get below still finds it.
        waitFor("output options", () -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult options = shadow.getNextStartedActivityForResult();
        assertEquals(200, options.requestCode);
        assertEquals(SubmitJobOutputOptionsActivity.class.getName(), options.intent.getComponent().getClassName());
        SubmitJobOutputOptionsActivity optionsActivity =
                Robolectric.buildActivity(SubmitJobOutputOptionsActivity.class, options.intent).setup().get();
        ((EditText) optionsActivity.findViewById(R.id.outputOptionsCopiesField)).setText(copies);
        ((CheckBox) optionsActivity.findViewById(R.id.outputOptionsGreyScaleCheckBox)).setChecked(greyscale);
        optionsActivity.findViewById(R.id.outputOptionsOKButton).performClick();
        // Hands the options screen's own result back to main, which then starts the printer
        // request.
        shadow.receiveResult(options.intent, shadowOf(optionsActivity).getResultCode(), shadowOf(optionsActivity).getResultIntent());

        // Taken without waiting: the test expects main to start the printer request while handling
        // the options result.
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(100, pick.requestCode);
        assertEquals(PrinterManagerActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertTrue(pick.intent.getBooleanExtra("parameter_context", false));
        // pickPrinter runs the manager for this intent, and its answer is fed to main as
        // RESULT_OK.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, PrinterManagerActivityTest.pickPrinter(pick.intent, group, printer));
    }

    /** The job the gateway got, once the workflow has ended. */
    StubData.Job sentJob() {
        waitFor("the workflow's end", () -> !Statics.isOpenInContext);
        // Eight jobs means exactly one was added to the stub's seven; index 7 is that job.
        assertEquals(8, data.jobs.size());
        return data.jobs.get(7);
    }

    /** The content provider's answer to the display-name query. */
    private static BaseCursor displayName(String name) {
        // A cursor whose first row always exists, where every column name maps to index 0 and
        // every string is the name; close() does nothing.
        return new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndexOrThrow(String column) {
                return 0;
            }

            @Override
            public String getString(int column) {
                return name;
            }

            @Override
            public void close() {
            }
        };
    }
}
