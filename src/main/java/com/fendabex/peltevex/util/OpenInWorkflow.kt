/*
 * Runs the flow for printing a document shared into the app: it finds the document URI in the
 * incoming intent, signs the user in if needed, opens screens to choose output options and a
 * printer, and uploads the document on a background thread. The worker thread builds one Message.
 * Its arg1 is Statics.ERROR or Statics.SUCCESS, and its obj is the error text or the result
 * string. documentSentHandler handles that Message, dismisses the progress dialog, shows the
 * outcome and calls back through the delegate. Login, option selection and sending are separate
 * public calls, and the caller decides their order through the delegate and activity results.
 */
package com.fendabex.peltevex.util

import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Message
import android.os.Parcelable
import android.provider.MediaStore
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.peltevex.mobilegateway.connectivity.request.PrintOutputOptions
import com.peltevex.mobilegateway.connectivity.result.XmlResult
import com.peltevex.mobilegateway.connectivity.result.XmlResultReleaseConfig2
import com.fendabex.peltevex.R
import com.fendabex.peltevex.Settings
import com.fendabex.peltevex.activity.ICommonAuthed
import com.fendabex.peltevex.activity.MainActivity
import com.fendabex.peltevex.activity.PrinterManagerActivity
import com.fendabex.peltevex.activity.SubmitJobOutputOptionsActivity
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URL

/**
 * Holds the incoming intent and its collaborators for one share-to-print run.
 * sendDocumentForPrinting creates the progress dialog, and documentSentHandler dismisses it.
 */
class OpenInWorkflow(common: ICommonAuthed, activity: MainActivity, delegate: OpenInWorkflowDelegate, intent: Intent) {
    val common: ICommonAuthed
    val activity: MainActivity
    val delegate: OpenInWorkflowDelegate
    val intent: Intent
    /**
     * Receives the single result Message sent by the sending thread. It is built in init without
     * an explicit Looper, so it runs on the looper of the thread that constructed this object.
     */
    private val documentSentHandler: Handler

    private var progressDialog: ProgressDialog? = null
    val log: Logger = LoggerFactory.getLogger(javaClass)

    init {
        this.common = common
        this.activity = activity
        this.delegate = delegate
        this.intent = intent

        log.debug("Intent: {}", intent)
        log.debug("Extra: {}", intent.extras)
        log.debug("Extra text: {}", intent.toString())

        documentSentHandler =
            Handler { msg ->
                log.debug("Send document handleMessage...")
                if (!activity.isDestroyed) {
                    log.warn("activity is destroyed!")
                    progressDialog?.dismiss()
                }

                // On ERROR, obj holds the failure text set by sendDocumentForPrinting. The
                // delegate gets onError even when no alert can be shown.
                if (msg.arg1 == Statics.ERROR) {
                    val errorMessage = msg.obj as String

                    if (!activity.isDestroyed) AlertHelper.newAlertDialog(activity, "", errorMessage, activity.getString(R.string.misc_ok)).show()

                    this.delegate.onError(errorMessage)
                } else {
                    Toast.makeText(activity, activity.getString(R.string.info_document_print_ok), Toast.LENGTH_SHORT).let {
                        it.setGravity(Gravity.TOP, it.xOffset, it.yOffset)
                        it.show()
                    }

                    val returnValue = msg.obj as String

                    // The success result is read as a release code only in release-code privacy
                    // mode. In every other mode it is ignored apart from the toast.
                    if (Settings.get().serverConfig.printMode == XmlResultReleaseConfig2.ReleaseConfig2.Privacy_ReleaseCode) {
                        // An empty result means no code was issued. A non-empty result is queued,
                        // synced and shown to the user.
                        if (returnValue.isEmpty()) {
                            log.debug("No rel code received!")
                        } else {
                            log.debug("received rel code")
                            Statics.getReleaseCodeQueue(activity).pushReleaseCode(returnValue)
                            Statics.syncReleaseCodesQueue(activity)
                            val releaseCodeMessage = activity.getString(R.string.info_recent_releasecode) + msg.obj
                            if (!activity.isDestroyed) AlertHelper.newAlertDialog(activity, activity.getString(R.string.misc_information), releaseCodeMessage, activity.getString(R.string.misc_ok)).show()
                        }
                    }

                    this.delegate.onOpenInWorkflowFinished()
                }

                // Returning true marks the message as consumed, so Handler.handleMessage is not
                // called as well.
                true
            }
    }

    /**
     * Try to determine the uri from a SEND intent
     * otherwise default to intent#getData
     */
    internal fun determineUri(intent: Intent): Uri {
        if (intent.action != null && intent.action == Intent.ACTION_SEND) {
            log.debug("Is SEND intent...")

            if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                val uri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM)
                log.debug("Has extra - uri: {}", uri)

                if (uri is Uri) {
                    return uri
                }
            } else if (intent.hasExtra(Intent.EXTRA_TEXT)) {
                val uriAsText = intent.getStringExtra(Intent.EXTRA_TEXT)
                if (uriAsText != null) {
                    log.debug(uriAsText)
                    return Uri.parse(uriAsText)
                }
            }
        }

        // This throws a NullPointerException when no URI was found and data is null.
        // sendDocumentForPrinting catches it and reports an error.
        return intent.data!!
    }

    /**
     * Login with user and pass.
     */
    fun showLoginDialog() {
        // With OAuth, a two-button prompt replaces the credentials form. The positive button
        // starts the interactive OAuth login, and any other button cancels the workflow. This
        // method does not report whether OAuth succeeds.
        if (Statics.isOAuthSupported(Settings.get(), Statics.getPrefs(activity))) {
            log.info("OAuth supported, showing login dialog...")
            val listener =
                DialogInterface.OnClickListener { dialog, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        dialog.dismiss()
                        // Requires authorizationServiceConfiguration to be set whenever OAuth is
                        // reported as supported.
                        activity.getInteractiveOAuthService().doOAuthLogin(Settings.get().authorizationServiceConfiguration!!)
                    } else {
                        dialog.dismiss()
                        delegate.onOpenInWorkflowCancelled()
                    }
                }
            AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_login_title)
                .setPositiveButton(R.string.button_register_title, listener)
                .setNegativeButton(R.string.misc_cancel, listener)
                .show()
            return
        }

        // Fallback path: a custom dialog that collects a username and password.
        val dialog = Dialog(activity)
        dialog.setContentView(R.layout.login_dialog)
        dialog.setTitle(R.string.dialog_login_title)

        // set up the button click events
        val btnLogin = dialog.findViewById<Button>(R.id.btnLogin)
        val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
        val txtUsername = dialog.findViewById<EditText>(R.id.txtUsername)
        val txtPassword = dialog.findViewById<EditText>(R.id.txtPassword)
        btnLogin.setOnClickListener {
            log.debug("Login clicked")
            // Both fields must be non-blank after trimming. Otherwise a toast is shown and the
            // dialog stays open.
            if (txtUsername.text.trim().isNotEmpty() && txtPassword.text.trim().isNotEmpty()) {
                val validateLogin =
                    object : ValidateLogin(common, activity) {
                        override fun onValidateUserSuccess() {
                            log.debug("Login success.")
                            // Only the username is stored, and only after validation succeeds. The
                            // dialog is dismissed before the delegate is told about the login.
                            val edit = common.prefs.edit()
                            Statics.putPrefsUsername(edit, txtUsername.text.toString())
                            edit.apply()
                            dialog.dismiss()

                            delegate.onUserLoggedIn()
                        }

                        // On failure the dialog stays open, so the user can retry or cancel.
                        override fun onError(result: XmlResult) {
                            delegate.onError(result.errorMessage)
                        }
                    }
                // Validation receives the untrimmed text, so surrounding spaces are part of the
                // submitted credentials.
                validateLogin.validate(txtUsername.text.toString(), txtPassword.text.toString())
            } else {
                Toast.makeText(activity, R.string.alert_login_fill_fields, Toast.LENGTH_SHORT).show()
            }
        }
        btnCancel.setOnClickListener {
            log.debug("Cancel clicked")
            dialog.dismiss()
            delegate.onOpenInWorkflowCancelled()
        }
        dialog.show()
    }

    /**
     * Login is needed only when the server uses an authenticated release config and the stored
     * preferences hold no valid registration.
     */
    val isLoginRequired: Boolean
        get() = Settings.get().isAuthReleaseConfig && !Statics.hasValidRegistration(common.prefs)

    fun startSelectOutputOptionsActivity() {
        val intent = Intent(activity, SubmitJobOutputOptionsActivity::class.java)
        // The chosen options come back to MainActivity under OUTPUT_OPTIONS_REQUEST.
        activity.startActivityForResult(intent, MainActivity.OUTPUT_OPTIONS_REQUEST)
    }

    fun startSelectOutputPrinterActivity() {
        val selectPrinterIntent =
            Intent(activity, PrinterManagerActivity::class.java).apply {
                // Opens the printer manager in its parameter-context mode, and the selection comes
                // back under PRINTER_REQUEST.
                putExtra("parameter_context", true)
            }
        activity.startActivityForResult(selectPrinterIntent, MainActivity.PRINTER_REQUEST)
    }

    /**
     * Send the intents's data/uri for printing.
     */
    fun sendDocumentForPrinting(
        printerId: String,
        outputOptions: PrintOutputOptions = PrintOutputOptions(),
    ) {
        // The dialog is indeterminate and not cancelable, so only documentSentHandler closes it.
        progressDialog =
            ProgressDialog.show(
                activity, "",
                activity.getString(R.string.progress_printing_doc_action), true, false,
            )

        // URI resolution, stream opening and the gateway request all run off the calling thread.
        Thread {
            val msg = Message()
            try {
                val uri = determineUri(intent)
                val dataType = intent.type
                log.debug("Uri: $uri")
                log.debug("Type: $dataType")

                // inputStream is null for http(s) URIs, which are sent as a URL string instead.
                val (inputStream, filename, isExternalUri) = collectToSendDocumentData(uri, intent)

                val requestResult: XmlResult =
                    common.newAuthedGatewayClient().run {
                        // Local and content documents are streamed through printDocument. Web
                        // documents go through printUrl using the URI text.
                        if (!isExternalUri) {
                            log.debug("calling printDocument...")
                            printDocument(
                                filename,
                                dataType,
                                -1,
                                inputStream,
                                Statics.getPrefsUsername(common.prefs),
                                printerId,
                                outputOptions,
                            ).apply { log.debug("calling printDocument...done") }
                        } else {
                            log.debug("calling printUrl...")
                            printUrl(
                                uri.toString(),
                                filename,
                                Statics.getPrefsUsername(common.prefs),
                                printerId,
                                outputOptions,
                            ).apply { log.debug("calling printUrl...done") }
                        }
                    }

                // The gateway result is mapped to the arg1/obj pair that documentSentHandler
                // expects.
                if (requestResult.isError) {
                    msg.arg1 = Statics.ERROR
                    msg.obj = requestResult.errorMessage
                } else {
                    msg.arg1 = Statics.SUCCESS
                    msg.obj = requestResult.resultString
                }
            } catch (e: Exception) {
                log.error(e.message, e)
                msg.arg1 = Statics.ERROR
                msg.obj = e.message ?: e.toString()
            } finally {
                // Sending in finally guarantees exactly one message, so the dialog is dismissed
                // and the delegate is notified on every path.
                documentSentHandler.sendMessage(msg)
            }
        }.start()
    }

    /**
     * Checks the URI type and prepares the InputStream, document name and also returns a boolean that indicates if its an external (http[s]) URI
     *
     * @throws IOException
     */
    @Throws(IOException::class)
    internal fun collectToSendDocumentData(
        uri: Uri,
        intent: Intent,
    ): Triple<InputStream?, String, Boolean> {
        val inputStream: InputStream?
        var filename: String? = null
        var isExternalUri = false

        log.debug("Uri: {}", uri)

        filename = uri.lastPathSegment
        // Both http and https match this prefix. A present EXTRA_SUBJECT replaces even a non-empty
        // path segment.
        if (uri.scheme != null && uri.scheme!!.startsWith("http")) {
            inputStream = null
            log.debug("have external URI")
            isExternalUri = true
            if (intent.hasExtra(Intent.EXTRA_SUBJECT)) {
                filename = intent.getStringExtra(Intent.EXTRA_SUBJECT)
                log.debug("Setting EXTRA_SUBJECT as fileName!")
            }

            if (filename.isNullOrEmpty()) {
                filename = uri.host
                log.debug("Setting uri host as fileName!")
            }
        } else if (uri.scheme == "content") {
            log.debug("have content URI")
            // For content URIs, the provider's display name is used. Wrapping it in a File URI
            // keeps only the final segment, so "dir/a.pdf" becomes "a.pdf".
            inputStream = activity.contentResolver.openInputStream(uri)
            val displayName = getDisplayNameFromUri(uri)

            filename =
                if (displayName != null) {
                    Uri.fromFile(File(displayName)).lastPathSegment
                } else {
                    "Unknown"
                }
        } else {
            log.debug("have other URI")
            // Other schemes, such as file, are opened through java.net.URL. A scheme that URL does
            // not support throws MalformedURLException, which is an IOException.
            inputStream = URL(uri.toString()).openStream()
        }

        log.debug("filename: $filename")
        // Final fallback, so the returned name is never null or empty.
        if (filename.isNullOrEmpty()) {
            filename = "Unknown"
        }

        log.debug("final filename: $filename")

        return Triple(inputStream, filename, isExternalUri)
    }

    private fun getDisplayNameFromUri(contentUri: Uri): String? {
        val proj = arrayOf(MediaStore.Images.Media.DISPLAY_NAME)
        // The query may return a null cursor, in which case the result stays null. use closes the
        // cursor.
        val cursor = activity.contentResolver.query(contentUri, proj, null, null, null)
        var result: String? = null
        cursor?.use {
            val column_index = it.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
            if (it.moveToFirst() && column_index >= 0) {
                result = it.getString(column_index)
            }
        }
        return result
    }
}
