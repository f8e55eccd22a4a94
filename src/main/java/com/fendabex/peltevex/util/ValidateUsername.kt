/*
 * Checks a username against the gateway off the main thread and reports the outcome through two
 * subclass hooks. validate shows a non-cancelable progress dialog when the context is an Activity,
 * then starts a worker thread that calls the unauthed gateway client and packs the outcome into a
 * Message, with arg1 set to Statics.ERROR or Statics.SUCCESS and obj holding the result or the
 * thrown exception. The worker sends that message to the Handler from newHandler, whose
 * handlerCallback stores any token info and calls onValidateUsernameSuccess or onError.
 */
package com.fendabex.peltevex.util

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.peltevex.mobilegateway.connectivity.result.XmlResult
import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException
import com.peltevex.mobilegateway.connectivity.result.XmlResultUserInfo
import com.fendabex.peltevex.R
import com.fendabex.peltevex.activity.ICommonUnauthed
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Subclasses supply the two hooks; the context may be any Context, but only an Activity gets
 * dialogs.
 */
abstract class ValidateUsername(val common: ICommonUnauthed, val context: Context) {
    private val log: Logger = LoggerFactory.getLogger(this::class.java)
    private val isActivity = context is Activity
    /**
     * Non-null exactly when isActivity is true, which the later activity!! calls rely on.
     */
    protected val activity = context as? Activity
    /**
     * Set by validate only for an Activity context and stays null otherwise, hence the safe call
     * when dismissing.
     */
    private var progressDialog: ProgressDialog? = null

    fun validate(username: String) {
        if (isActivity) {
            progressDialog = ProgressDialog.show(
                    activity!!,
                    "",
                    activity.getString(R.string.progress_checking_username),
                    true,
                    false)
        }
        // The gateway call runs on this worker thread so that it does not block the thread that
        // called validate.
        object : Thread() {
            override fun run() {
                val message = Message()
                try {
                    log.debug("calling validateUsername...")
                    val result = common.newUnauthedGatewayClient().validateUsername(username)
                    log.debug("calling validateUsername...done")
                    // Both branches put the XmlResult in obj, so only arg1 tells the callback
                    // which path to take.
                    if (result.isError) {
                        log.error("Got error from api call: " + result.errorMessage)
                        message.arg1 = Statics.ERROR // is_error
                        message.obj = result
                    } else {
                        log.debug("Api call success.")
                        message.arg1 = Statics.SUCCESS // is_error
                        message.obj = result
                    }
                } catch (e: Exception) {
                    log.error(e.message, e)
                    message.arg1 = Statics.ERROR // is error
                    message.obj = e
                } finally {
                    // The handler posts to the main looper, so the callback runs on the UI thread
                    // and this thread ends once the message is sent.
                    newHandler().sendMessage(message)
                }
            }
        }.start()
    }

    /**
     * Called from the worker thread; the default handler posts to the main looper.
     */
    protected open fun newHandler(): Handler {
        return Handler(Looper.getMainLooper(), handlerCallback)
    }

    /**
     * Returning true at the end marks each message as handled.
     */
    val handlerCallback = Handler.Callback { msg ->
        log.debug("userCreated handleMessage...")
        if (isActivity && !activity!!.isDestroyed) {
            log.warn("activity is destroyed!")
            progressDialog?.dismiss()
        }
        if (msg.arg1 == Statics.ERROR) { // is_error
            // Exceptions are shown only when the context is a live Activity; onError only ever
            // receives an XmlResult.
            if (msg.obj is Exception) {
                if (isActivity && !activity!!.isDestroyed) {
                    val alertDialog = AlertHelper.newAlertDialog(
                            activity,
                            "",
                            (msg.obj as Exception).message,
                            activity.getString(R.string.misc_ok))
                    alertDialog.show()
                }
            } else {
                onError(msg.obj as XmlResult)
            }
        } else {
            // A success result of another XmlResult type skips the token step and still reaches
            // onValidateUsernameSuccess.
            if (msg.obj is XmlResultUserInfo) {
                try {
                    Statics.applyUserTokenInfo(common.prefs, msg.obj as XmlResultUserInfo)
                } catch (e: XmlResultParseException) {
                    log.warn("Tokens not found in the response")
                }
            }
            onValidateUsernameSuccess()
        }
        true
    }

    /**
     * Both hooks are called from handlerCallback, which runs on the main looper with the default
     * handler.
     */
    abstract fun onValidateUsernameSuccess()
    abstract fun onError(result: XmlResult)
}
