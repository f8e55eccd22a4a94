/*
 * Uploads a document to the gateway on a background thread and reports the outcome through the
 * subclass callbacks. print starts a worker that creates an authenticated client, calls
 * printDocument and puts either the error text or the result string into a Message. The finally
 * block posts that Message to documentSentHandler even when the call throws. The handler then
 * calls onError or onSuccess. In release-code print mode it first stores a non-empty code in the
 * persisted queue.
 */
package com.fendabex.peltevex.util

import android.os.Handler
import android.os.Message
import com.peltevex.mobilegateway.connectivity.request.PrintOutputOptions
import com.peltevex.mobilegateway.connectivity.result.XmlResultReleaseConfig2
import com.fendabex.peltevex.Settings
import com.fendabex.peltevex.activity.ICommonAuthed
import java.io.IOException
import java.io.InputStream
import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class DocumentPrinter(private val common: ICommonAuthed) {
    @Throws(IOException::class)
    abstract fun onSuccess(relCode: String?)

    @Throws(IOException::class)
    abstract fun onError(errMsg: String)

    private val log: Logger = LoggerFactory.getLogger(javaClass)

    /**
     * Send document to gateway server
     */
    fun print(fileName: String,
                       mimeType: String,
                       size: Int,
                       binary: InputStream,
                       printerId: String,
                       outputOptions: PrintOutputOptions = PrintOutputOptions()) {
        // The gateway call blocks, so it runs on its own thread; the binary stream is read there,
        // not on the caller's thread.
        val t = Thread({
            val message = Message()
            try {
                val client = common.newAuthedGatewayClient()
                log.debug("calling printDocument...")
                val result = client.printDocument(fileName, mimeType, size, binary, Statics.getPrefsUsername(common.prefs), printerId, outputOptions)
                log.debug("calling printDocument...done")
                if (result.isError) {
                    message.arg1 = Statics.ERROR
                    message.obj = result.getErrorMessage()
                    log.warn(result.getErrorMessage())
                } else {
                    message.arg1 = Statics.SUCCESS
                    message.obj = result.getResultString()
                    log.debug(result.getResultString())
                }
            } catch (e: Exception) {
                log.error(e.message, e)
                message.arg1 = Statics.ERROR
                // This falls back to toString when the exception has no message, so the handler's
                // String cast gets a value.
                message.obj = e.message ?: e.toString()
            } finally {
                // Posting in finally means the handler receives a message on the success path, the
                // error path and the exception path.
                documentSentHandler.sendMessage(message)
            }
        })
        t.start()
    }

    /**
     * This Handler has no Looper argument, so it binds to the Looper of the thread that constructs
     * the DocumentPrinter, and the callbacks run on that thread.
     */
    private val documentSentHandler = Handler(Handler.Callback {
        log.debug("Send document handleMessage...")
        if (it.arg1 == Statics.ERROR) {
            onError(it.obj as String)
        } else {
            val rc = it.obj as String
            // Only Privacy_ReleaseCode mode queues the code; in any other mode onSuccess gets null
            // even if the server returned text.
            if (Settings.get().getServerConfig().getPrintMode() === XmlResultReleaseConfig2.ReleaseConfig2.Privacy_ReleaseCode) {
                if (rc.isEmpty()) {
                    log.debug("No rel code received!")
                } else {
                    log.debug("received rel code: $rc")
                    val rcQueue = Statics.getReleaseCodeQueue(common.prefs)
                    rcQueue.pushReleaseCode(rc)
                    // The code is pushed and synced to prefs before onSuccess runs, so it is
                    // persisted before the subclass sees it.
                    Statics.syncReleaseCodesQueue(common.prefs)
                    onSuccess(rc)
                    // Returning here stops onSuccess(null) below from also running.
                    return@Callback true
                }
            }
            //no rc
            onSuccess(null)
        }
        true
    })
}
