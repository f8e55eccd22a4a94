/*
 * Runs an Android print service that sends queued print jobs to printers reached through the
 * gateway client. onConnected creates a handler on the main looper and, if no server config is
 * stored yet, fetches one on a background thread. onPrintJobQueued posts each job to that handler
 * with a one-second delay. handleQueuedPrintJob then collects the job's copies, colour mode and
 * document descriptor, and passes the stream to a DocumentPrinter whose callbacks complete or fail
 * the job. Printer discovery goes to MyPrinterDiscoverySession, and this service acts as both its
 * ICommonAuthed source and its PrintService.
 */
package com.fendabex.peltevex.nativeprint

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.print.PrintAttributes
import android.printservice.PrintJob
import android.printservice.PrintService
import android.printservice.PrinterDiscoverySession
import com.peltevex.mobilegateway.connectivity.IGatewayClient
import com.peltevex.mobilegateway.connectivity.request.PrintOutputOptions
import com.fendabex.peltevex.Settings
import com.fendabex.peltevex.activity.ICommonAuthed
import com.fendabex.peltevex.factory.GatewayClientFactory
import com.fendabex.peltevex.util.DocumentPrinter
import com.fendabex.peltevex.util.OAuthService
import com.fendabex.peltevex.util.ServerConfigRetrieverCore
import com.fendabex.peltevex.util.Statics
import java.io.BufferedInputStream
import java.io.FileInputStream
import java.io.InputStream
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class MyPrintService : PrintService(), ICommonAuthed {

    internal val log: Logger = LoggerFactory.getLogger(this.javaClass)

    /**
     * Brings messages back to the service on the looper it was built with; only
     * MSG_HANDLE_PRINT_JOB is acted on, and any other what code is ignored.
     */
    private class MyHandler(looper: Looper, val printService: MyPrintService) : Handler(looper) {

        companion object {
            const val MSG_HANDLE_PRINT_JOB = 3
        }

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_HANDLE_PRINT_JOB -> printService.handleQueuedPrintJob(msg.obj as PrintJob)
            }
        }
    }

    private val oAuthService: OAuthService = OAuthService.forService(this)
    /**
     * Set in onConnected. onPrintJobQueued dereferences it with !!, so onConnected must run before
     * any job is queued.
     */
    private var mHandler: Handler? = null

    override fun onConnected() {
        super.onConnected()

        mHandler = MyHandler(mainLooper, this)

        // Android starts this service on its own; DocumentPrinter reads the print mode from the
        // server config, which only the app's screens load otherwise.
        if (!Settings.get().hasServerConfig()) {
            Thread {
                // The callback only logs failures, marked by arg1 equal to Statics.ERROR; other
                // results get no handling here.
                ServerConfigRetrieverCore.retrieveServerConfigAndSetItAndBuildMessage(this) { msg ->
                    if (msg.arg1 == Statics.ERROR) log.error("Server config not loaded: {}", msg.obj)
                }
            }.start()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        oAuthService.onDestroy()
    }

    override fun onCreatePrinterDiscoverySession(): PrinterDiscoverySession {
        log.debug("onCreatePrinterDiscoverySession")

        return MyPrinterDiscoverySession(this, this)
    }

    override fun onRequestCancelPrintJob(printJob: PrintJob) {
        log.debug("onRequestCancelPrintJob")
    }

    override fun onPrintJobQueued(printJob: PrintJob) {
        log.debug("onPrintJobQueued")

        val handler = mHandler!!
        // The job travels as msg.obj and is cast back to PrintJob in MyHandler.handleMessage.
        val msg = handler.obtainMessage(MyHandler.MSG_HANDLE_PRINT_JOB, printJob)
        handler.sendMessageDelayed(msg, 1000L) // 1 second later
    }

    fun handleQueuedPrintJob(printJob: PrintJob?) {
        log.debug("handleQueuedPrintJob")

        if (printJob == null) {
            log.warn("Got a null printJob!")
            return
        }

        // Only a queued job is moved to started; a job that has already started is still printed
        // below.
        if (printJob.isQueued) {
            printJob.start()
        }

        val copies = printJob.info.copies

        val printerId = printJob.info.printerId

        // The local id is the gateway printer id that MyPrinterDiscoverySession passed to
        // generatePrinterId, so it names the target printer for DocumentPrinter.
        val printerLocalId: String? = if (printerId != null) printerId.localId else null
        val label = printJob.info.label
        val docName = printJob.document.info.name
        val fd = printJob.document.data?.fileDescriptor
        val documentType = printJob.document.info.contentType
        val pages = printJob.info.pages
        // Grey scale is requested only for monochrome; discovery makes colour the default, so bw
        // stays false unless the user changes it.
        val bw = printJob.info.attributes.colorMode == PrintAttributes.COLOR_MODE_MONOCHROME

        log.debug("Copies: $copies")
        log.debug("printerId: $printerLocalId")
        log.debug("docName: $docName")
        log.debug("Label: $label")
        log.debug("Type: $documentType")
        log.debug("Size: " + printJob.document.info.dataSize)
        log.debug("FD: $fd")
        log.debug("Page ranges: ")
        if (pages != null) {
            for (pageRange in pages) {
                log.debug("start: ${pageRange.start}, stop: ${pageRange.end}")
            }
        }
        log.debug("BW: $bw")
        log.debug("Attribs: " + printJob.info.attributes)

        val printOutputOptions = PrintOutputOptions()
        printOutputOptions.copies = copies
        printOutputOptions.greyScale = bw

        // Both DocumentPrinter callbacks close this stream before ending the job, so it must stay
        // open until print reports back.
        val stream: InputStream = BufferedInputStream(FileInputStream(fd))

        // Without a printer id no print is attempted, and this method neither completes nor fails
        // the job.
        if(printerLocalId != null) {
            object : DocumentPrinter(this) {

                /**
                 * Error path: closes the stream, then fails the job with errMsg as the reason.
                 */
                public override fun onError(errMsg: String) {
                    log.error(errMsg)

                    stream.close()

                    printJob.fail(errMsg)
                }

                /**
                 * Success path: closes the stream, then marks the job completed; relCode is only
                 * logged.
                 */
                public override fun onSuccess(relCode: String?) {
                    log.debug("Print success, relcode: $relCode!")

                    stream.close()

                    printJob.complete()
                }
            }.print(label, "application/pdf", -1, stream, printerLocalId, printOutputOptions)
        }
    }

    override fun newUnauthedGatewayClient(): IGatewayClient {
        return GatewayClientFactory.createUnauthedClient(prefs)
    }

    /**
     * Both clients read their settings from prefs; the authed one also uses oAuthService, which
     * onDestroy releases.
     */
    override fun newAuthedGatewayClient(): IGatewayClient {
        return GatewayClientFactory.createAuthedClient(prefs, oAuthService)
    }

    /**
     * Fetched from the application context again on every access.
     */
    override val prefs: SharedPreferences
        get() = Statics.getPrefs(applicationContext)
}
