/*
 * Drives MyPrintService through its IPrintService binder, the way the system print spooler does.
 * connect stores the gateway, creates and binds the service, gives it a proxy client and waits for
 * the server config. The proxy keeps what the service reports, the added printers and the job's
 * state and message, in fields that waitFor and the assertions read. The proxy also writes the
 * fixed PDF whenever the service asks for job data. queueAndWait queues a job on P101, advances
 * the main looper one second and waits for a final state. Each test then checks the gateway's last
 * job or the release code queue.
 */
package com.fendabex.peltevex.nativeprint;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import com.fendabex.peltevex.AppTestBase;
import com.fendabex.peltevex.Settings;
import com.fendabex.peltevex.activity.PrinterManagerActivityTest;
import com.fendabex.peltevex.util.Statics;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import stubs.StubData;

public class MyPrintServiceTest extends AppTestBase {
    /**
     * Holds a single "/Type /Page" object; read as ISO-8859-1, each character becomes one byte,
     * and the gateway's job must hold exactly these bytes.
     */
    private static final byte[] PDF = "%PDF-1.4\n1 0 obj << /Type /Page >> endobj\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1);
    private final List<PrinterInfo> added = new ArrayList<>();
    /**
     * volatile because the proxy writes it and the waitFor loop reads it, and the two need not run
     * on the same thread.
     */
    private volatile int state;
    private String status;
    private MyPrintService printService;
    private IPrintService binder;

    /** The print spooler's side: takes the discovered printers, hands out the PDF, keeps the job's state. */
    @SuppressWarnings("unchecked")
    private final IPrintServiceClient spooler = (IPrintServiceClient) Proxy.newProxyInstance(
            IPrintServiceClient.class.getClassLoader(), new Class<?>[] {IPrintServiceClient.class}, (proxy, method, args) -> {
                // Only three spooler calls are handled; every other call is ignored and returns
                // null.
                switch (method.getName()) {
                    case "onPrintersAdded":
                        // Printers from each onPrintersAdded call are appended, so the list keeps
                        // the order in which the service reported them.
                        added.addAll(((ParceledListSlice<PrinterInfo>) args[0]).getList());
                        return null;
                    case "writePrintJobData":
                        // Answers the service's request for the job's document by writing the PDF
                        // to the descriptor it passes.
                        new FileOutputStream(((ParcelFileDescriptor) args[0]).getFileDescriptor()).write(PDF);
                        return null;
                    case "setPrintJobState":
                        // The arguments are the job id, the state and the message; status is
                        // written before the volatile state, so a reader that sees the new state
                        // also sees its message, and true reports the change as accepted.
                        status = (String) args[2];
                        state = (Integer) args[1];
                        return true;
                    default:
                        return null;
                }
            });

    @Test
    public void discoveryAddsOnePrinterPerMobilePrinterWithGatewayIdAndFixedCapabilities() throws Exception {
        // logIn gets the prefs that connect returns, so the service discovers printers for a
        // logged-in user.
        PrinterManagerActivityTest.logIn(connect());
        binder.createPrinterDiscoverySession();
        binder.startPrinterDiscovery(new ArrayList<>());
        waitFor("printers", () -> !added.isEmpty());
        // The local ids of the reported printers, in report order; the test's name takes these
        // four as the gateway's mobile printers.
        assertEquals(Arrays.asList("P100", "P101", "P200", "P300"),
                added.stream().map(printer -> printer.getId().getLocalId()).collect(Collectors.toList()));
        assertEquals("Floor 2 Plotter", added.get(2).getName());
        // Checked on the third printer: only A4 and 360 dpi, both color and monochrome allowed,
        // with color as the default.
        PrinterCapabilitiesInfo capabilities = added.get(2).getCapabilities();
        assertEquals(Arrays.asList(PrintAttributes.MediaSize.ISO_A4), capabilities.getMediaSizes());
        assertEquals(360, capabilities.getResolutions().get(0).getHorizontalDpi());
        assertEquals(PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME, capabilities.getColorModes());
        assertEquals(PrintAttributes.COLOR_MODE_COLOR, capabilities.getDefaults().getColorMode());
    }

    @Test
    public void queuedPdfReachesGatewayAsUsersDocumentAndCompletes() throws Exception {
        PrinterManagerActivityTest.logIn(connect());
        // Two monochrome copies, so the gateway's job must show 2 copies and greyscale true.
        queueAndWait(2, PrintAttributes.COLOR_MODE_MONOCHROME);
        assertEquals(PrintJobInfo.STATE_COMPLETED, state);
        // The last job in the gateway's list is the one this test has just queued.
        StubData.Job job = data.jobs.get(data.jobs.size() - 1);
        assertEquals("alice", job.owner);
        assertEquals("Quarterly figures", job.name);
        // The owner is the logged-in user, the name comes from the PrintJobInfo label and the
        // printer id is the local id of its PrinterId.
        assertArrayEquals(PDF, job.document);
        assertEquals("P101", job.printerId);
        assertEquals(2, job.copies);
        assertEquals(Boolean.TRUE, job.greyscale);
    }

    @Test
    public void gatewayErrorFailsJobWithGatewaysMessage() throws Exception {
        connect();
        // Nobody logged in: the gateway refuses the document.
        queueAndWait(1, PrintAttributes.COLOR_MODE_COLOR);
        assertEquals(PrintJobInfo.STATE_FAILED, state);
        // The failed state carries the gateway's error text as its message, the third argument of
        // setPrintJobState.
        assertEquals("Missing token", status);
        assertEquals(7, data.jobs.size());
    }

    @Test
    public void releaseCodeModeKeepsReleaseCode() throws Exception {
        // Set before connect, so the config the service loads has the release code mode, and the
        // gateway answers each job with a six-digit code.
        data.config.put("printmode", "Privacy_ReleaseCode");
        connect();
        queueAndWait(1, PrintAttributes.COLOR_MODE_COLOR);
        assertEquals(PrintJobInfo.STATE_COMPLETED, state);
        String releaseCode = data.jobs.get(data.jobs.size() - 1).releaseCode;
        assertFalse(releaseCode.isEmpty());
        // The service appends the gateway's code to the stored release code queue, so the queue's
        // text ends with it.
        assertTrue(Statics.getReleaseCodeQueue(prefs).toString().endsWith(releaseCode));
    }

    /**
     * The service as the system binds it, with the spooler as its client, in a process where none
     * of the app's screens ran: the service loads the server config itself (DocumentPrinter reads
     * its print mode).
     */
    private android.content.SharedPreferences connect() throws Exception {
        // The gateway settings must be stored before the service is created, because the service
        // loads the server config itself.
        storeGateway();
        printService = Robolectric.buildService(MyPrintService.class).create().get();
        binder = (IPrintService) printService.onBind(new Intent(PrintService.SERVICE_INTERFACE));
        // Without this client the service has nobody to report printers, data requests or job
        // states to.
        binder.setClient(spooler);
        waitFor("the server config", () -> Settings.get().hasServerConfig());
        return prefs;
    }

    /** Queues a PDF job on P101 as the spooler does and waits until it has ended. */
    private void queueAndWait(int copies, int colorMode) throws Exception {
        PrintJobInfo info = new PrintJobInfo();
        // A fresh PrintJobId on each call keeps repeated queues apart as separate jobs.
        info.setId(new PrintJobId());
        info.setLabel("Quarterly figures");
        // generatePrinterId ties the local id to this service, as a PrinterId from the spooler
        // would be.
        info.setPrinterId(printService.generatePrinterId("P101"));
        info.setState(PrintJobInfo.STATE_QUEUED);
        info.setCopies(copies);
        info.setAttributes(new PrintAttributes.Builder().setColorMode(colorMode).build());
        info.setDocumentInfo(new PrintDocumentInfo.Builder("figures.pdf").build());
        binder.onPrintJobQueued(info);
        // The service handles a queued job one second later.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Either final state ends the wait, so a failing job does not hang the test.
        waitFor("the job's end", () -> state == PrintJobInfo.STATE_COMPLETED || state == PrintJobInfo.STATE_FAILED);
    }
}
