/*
 * Prints a file picked in FileExplore from the main menu, for a user who is already logged in.
 * notes.pdf holding the PDF bytes is written to external storage. MainActivity waits for the
 * server config, and the print-file menu item starts FileExplore for a result. The test finds the
 * file in the explorer's list dialog, hands the explorer's result back to main, and finishes the
 * output options and printer steps with the shared helper. The newest stub job must then carry
 * alice, the file's name and bytes, printer P200 and 3 copies.
 */
package com.fendabex.peltevex.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.ListView;

import com.fendabex.peltevex.AppTestBase;
import com.fendabex.peltevex.R;
import com.fendabex.peltevex.Settings;
import com.fendabex.peltevex.util.Statics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import stubs.StubData;

public class FileExplorePrintTest extends AppTestBase {

    @Test
    public void fileChosenInFileExploreIsPrintedAsFileDocument() throws Exception {
        storeGateway();
        PrinterManagerActivityTest.logIn(prefs);
        Files.write(new File(Environment.getExternalStorageDirectory(), "notes.pdf").toPath(), SharedDocumentPrintTest.PDF);
        MainActivity main = startMain().get();
        // The menu click relies on the server config having loaded.
        waitFor("server config", () -> Settings.get().hasServerConfig());

        shadowOf(main).clickMenuItem(R.id.action_print_file);
        ShadowActivity.IntentForResult explore = shadowOf(main).getNextStartedActivityForResult();
        FileExplore explorer = Robolectric.buildActivity(FileExplore.class, explore.intent).setup().get();
        ListView files = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The scan has no bound and stops at the first item whose text is notes.pdf, so the file
        // must be listed.
        int position = 0;
        while (!files.getAdapter().getItem(position).toString().equals("notes.pdf")) position++;
        // The row view is null and the position doubles as the id; FileExplore's click handler
        // sets the result.
        files.performItemClick(null, position, position);
        shadowOf(main).receiveResult(explore.intent, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
        // Already logged in: no login dialog.
        SharedDocumentPrintTest.chooseOptionsAndPrinter(main, "3", false, "Floor 2", "Floor 2 Plotter");

        waitFor("the workflow's end", () -> !Statics.isOpenInContext);
        // The newest job is the last one, after the jobs the stub already held.
        StubData.Job job = data.jobs.get(data.jobs.size() - 1);
        assertEquals("alice", job.owner);
        assertEquals("notes.pdf", job.name);
        assertArrayEquals(SharedDocumentPrintTest.PDF, job.document);
        // P200 is the id of the Floor 2 Plotter picked above.
        assertEquals("P200", job.printerId);
        assertEquals(3, job.copies);
    }
}
