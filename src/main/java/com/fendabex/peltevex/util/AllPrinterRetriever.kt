/*
 * Fetches the printer list from the authenticated gateway on a worker thread and hands the outcome
 * to the subclass on the thread whose looper built the handler. retrievePrinters shows a spinner
 * when an activity is given, picks getPrintersForMobile or getAllPrinters by forMobile, and packs
 * the outcome into a Message: arg1 holds Statics.ERROR or SUCCESS, and obj holds the error text or
 * the printer list. The handler dismisses the spinner, shows an alert on error, then calls one of
 * the two abstract callbacks.
 */
package com.fendabex.peltevex.util

import android.app.Activity
import android.app.ProgressDialog
import android.os.Handler
import android.os.Message
import com.peltevex.mobilegateway.connectivity.result.Printer
import com.fendabex.peltevex.R
import com.fendabex.peltevex.activity.ICommonAuthed
import org.slf4j.LoggerFactory

abstract class AllPrinterRetriever(
    val common: ICommonAuthed,
    val activity: Activity?,
    val forMobile: Boolean) {
    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * Set only when activity is non-null, and dismissed by the handler once the worker reports
     * back.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Handler(Callback) binds to the Looper of the constructing thread, so the retriever must be
     * built on a looper thread and the callbacks run there; isDestroyed checks skip UI work for a
     * finished activity, but the callbacks are still called.
     */
    private val printersRetrievedHandler = Handler(Handler.Callback {
        log.debug("printers retrieved handleMessage...")

        activity?.apply {
            if (!isDestroyed) {
                progressDialog?.dismiss()
            }
        }
        // Any arg1 other than ERROR is treated as success, and obj is cast to the printer list.
        if (it.arg1 == Statics.ERROR) {
            val msg = it.obj as String
            activity?.apply {
                if (!isDestroyed) AlertHelper.newAlertDialog(this, "", msg, getString(R.string.misc_ok)).show()
            }
            onPrintersRetrievedWithError(msg)
        } else {
            onPrintersRetrieved(it.obj as List<Printer>)
        }
        true
    })

    abstract fun onPrintersRetrieved(printers: List<Printer>)
    abstract fun onPrintersRetrievedWithError(errMsg: String)

    fun retrievePrinters() {
        activity?.apply {
            // Indeterminate and not cancelable, so the user cannot close it before the handler
            // runs.
            progressDialog = ProgressDialog.show(
                this,
                "",
                getString(R.string.progress_retrieving_printers),
                true,
                false
            )
        }

        Thread(Runnable {
            val message = Message()
            try {
                log.debug("calling api method...")
                val client = common.newAuthedGatewayClient()
                val result = if (forMobile) {
                    client.getPrintersForMobile(Statics.getPrefsUsername(common.prefs))
                } else {
                    client.getAllPrinters(Statics.getPrefsUsername(common.prefs))
                }
                log.debug("calling api method...done")

                if (result.isError) {
                    log.error("Got error from api call: ${result.errorMessage}")
                    message.arg1 = Statics.ERROR
                    message.obj = result.errorMessage
                } else {
                    log.debug("Api call success.")
                    message.arg1 = Statics.SUCCESS
                    message.obj = result.printers
                }
            } catch (e: Exception) {
                log.error(e.message, e)
                message.arg1 = Statics.ERROR
                // e.message can be null; falling back to toString keeps the handler's cast to
                // String from failing.
                message.obj = e.message ?: e.toString()
            } finally {
                // Sending from finally means every call posts exactly one message, so the spinner
                // is always dismissed.
                printersRetrievedHandler.sendMessage(message)
            }
        }).start()
    }
}
