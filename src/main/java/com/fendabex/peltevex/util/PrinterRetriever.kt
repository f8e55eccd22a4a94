package com.fendabex.peltevex.util

import android.app.Activity
import android.app.ProgressDialog
import android.os.Handler
import android.os.Message
import com.peltevex.mobilegateway.connectivity.request.PrintContext
import com.peltevex.mobilegateway.connectivity.result.Printer
import com.fendabex.peltevex.R
import com.fendabex.peltevex.activity.ICommonAuthed
import org.slf4j.LoggerFactory

/** Method will use news threads to call the server API and upon success will call:
 *  <code>printerRetrieved(printer)</code>
 */
abstract class PrinterRetriever(val common: ICommonAuthed, val activity: Activity) {
    private val log = LoggerFactory.getLogger(this::class.java)
    private var progressDialog: ProgressDialog? = null

    // This will spawn off a new thread to do the work:
    fun retrievePrinter(printerId: String, printContext: PrintContext) {
        // This will spawn off a new thread to do the work:
        progressDialog = ProgressDialog.show(
            activity,
            "",
            activity.getString(R.string.progress_checking_printer),
            true,
            false)

        // Exactly one message reaches printerRetrievedHandler, because the finally block posts it
        // whether the call succeeds, returns an error or throws.
        val t = Thread({
            val message = Message()

            try {
                log.debug("calling getPrinter...")
                val client = common.newAuthedGatewayClient()

                val response = client.printerWithId(printerId, printContext)
                log.debug("calling getPrinter...done")

                if (response.isError) {
                    log.error("Got error from api call: " + response.errorMessage)
                    // Error contract: arg1 = 1 with the error text in obj. Success is arg1 = 0
                    // with the Printer in obj.
                    message.arg1 = Statics.ERROR
                    message.obj = response.errorMessage
                } else {
                    log.debug("Api call success.")
                    message.arg1 = Statics.SUCCESS
                    message.obj = response.printer
                }
            } catch (ex: Exception) {
                // There was an error during the api call
                log.error(ex.message, ex)
                message.arg1 = Statics.ERROR
                message.obj = ex.message ?: ex.toString()
            } finally {
                printerRetrievedHandler.sendMessage(message)
            }
        })

        t.start()
    }

    /**
     * Bound to the Looper of the thread that constructs this object. Returning true marks the
     * message as handled.
     */
    private val printerRetrievedHandler = Handler { msg ->
        log.debug("printer retrieved handleMessage...")
        if (!activity.isDestroyed) {
            log.warn("activity is destroyed!")
            // The dialog is dismissed only while the activity is not destroyed.
            progressDialog?.dismiss()
        }

        if (msg.arg1 == Statics.ERROR) {
            //There was an error during the api call and the printer wasn't retrieved
            val err = msg.obj as String

            if (!activity.isDestroyed) AlertHelper.newAlertDialog(
                activity,
                "",
                err,
                activity.getString(R.string.misc_ok)
            ).show()
        } else {
            //Printer was retrieved from the server
            printerRetrieved(msg.obj as Printer)
        }
        true
    }

    abstract fun printerRetrieved(printer: Printer)
}
