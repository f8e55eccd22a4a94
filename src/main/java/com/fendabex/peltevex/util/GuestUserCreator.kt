/*
 * Creates a guest account on the gateway with an unauthenticated client while a non-cancelable
 * progress dialog is shown. create shows the dialog, then starts a worker thread that calls
 * createUser. The worker posts a Message whose arg1 flags success or error and whose obj holds the
 * user-info result or an error string. Parse failures are replaced with a localized message.
 * resultRetrievedHandler runs on the thread that built this object and handles the dialog. It then
 * shows an alert or passes the server-returned credentials to onUserCreated.
 */
package com.fendabex.peltevex.util

import android.app.Activity
import android.app.ProgressDialog
import android.os.Handler
import android.os.Message
import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException
import com.peltevex.mobilegateway.connectivity.result.XmlResultUserInfo
import com.fendabex.peltevex.R
import com.fendabex.peltevex.activity.ICommonUnauthed
import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class GuestUserCreator(val common: ICommonUnauthed, val activity: Activity) {
    abstract fun onUserCreated(userName: String, password: String)

    private val log: Logger = LoggerFactory.getLogger(javaClass)
    /**
     * create sets this and the handler reads it; calling create again replaces the reference.
     */
    private var progressDialog: ProgressDialog? = null

    fun create(username: String,
                    password: String,
                    email: String) {
        // The dialog is indeterminate (true) and not cancelable (false), so the user cannot
        // dismiss it while the request runs.
        progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.progress_creating_user), true, false)
        val t = Thread({
            val message = Message()
            try {
                log.debug("calling createUser...")
                val gatewayClient = common.newUnauthedGatewayClient()
                val result = gatewayClient.createUser(username, password, email)
                log.debug("calling createUser...done")
                if (result.isError) {
                    log.error("Got error from api call: " + result.getErrorMessage())
                    message.arg1 = Statics.ERROR
                    message.obj = result.getErrorMessage()
                } else {
                    log.debug("Api call success.")
                    message.arg1 = Statics.SUCCESS
                    // The whole result object is sent, and the handler casts it to
                    // XmlResultUserInfo.
                    message.obj = result
                }
            } catch (e: XmlResultParseException) {
                log.error(e.message, e)
                message.arg1 = Statics.ERROR
                // Parse failures show a localized string instead of the exception text.
                message.obj = activity.getString(R.string.alert_error_on_parsing_server_response)
            } catch (e: Exception) {
                log.error(e.message, e)
                message.arg1 = Statics.ERROR
                message.obj = e.message ?: e.toString()
            } finally {
                resultRetrievedHandler.sendMessage(message)
            }

        })
        t.start()
    }

    private val resultRetrievedHandler = Handler(Handler.Callback {
        log.debug("userCreated handleMessage...")
        if (!activity.isDestroyed) {
            log.warn("activity is destroyed!")
            progressDialog?.dismiss()
        }
        if (it.arg1 == Statics.ERROR) {
            val msg = it.obj as String
            // The alert is only shown while the activity still exists.
            if (!activity.isDestroyed) AlertHelper.newAlertDialog(activity,
                    "",
                    msg,
                    activity.getString(R.string.misc_ok)
            ).show()
        } else {
            val userInfo = it.obj as XmlResultUserInfo
            // The username and password come from the server response, not from the arguments
            // passed to create.
            val username = userInfo.getUsername()
            val password = userInfo.getPassword()
            onUserCreated(username, password)
        }
        true
    })
}
