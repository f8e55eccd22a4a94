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
    private var progressDialog: ProgressDialog? = null

    fun create(username: String,
                    password: String,
                    email: String) {
        progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.progress_creating_user), true, false)
        val t = Thread({
            val m = Message()
            try {
                log.debug("calling createUser...")
                val gatewayClient = common.newUnauthedGatewayClient()
                val r = gatewayClient.createUser(username, password, email)
                log.debug("calling createUser...done")
                if (r.isError) {
                    log.error("Got error from api call: " + r.getErrorMessage())
                    m.arg1 = 1
                    m.obj = r.getErrorMessage()
                } else {
                    log.debug("Api call success.")
                    m.arg1 = 0
                    m.obj = r
                }
            } catch (e: XmlResultParseException) {
                log.error(e.message, e)
                m.arg1 = 1
                m.obj = activity.getString(R.string.alert_error_on_parsing_server_response)
            } catch (e: Exception) {
                log.error(e.message, e)
                m.arg1 = 1
                m.obj = e.message ?: e.toString()
            } finally {
                resultRetrievedHandler.sendMessage(m)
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
        if (it.arg1 == 1) {
            val msg = it.obj as String
            if (!activity.isDestroyed) AlertHelper.newAlertDialog(activity,
                    "",
                    msg,
                    activity.getString(R.string.misc_ok)
            ).show()
        } else {
            val ui = it.obj as XmlResultUserInfo
            val username = ui.getUsername()
            val password = ui.getPassword()
            onUserCreated(username, password)
        }
        true
    })
}
