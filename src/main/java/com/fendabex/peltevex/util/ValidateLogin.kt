/*
 * Checks a username and password against the gateway on a worker thread while a progress dialog
 * blocks the activity. validate starts the dialog and the thread. genericLogin receives this
 * object as its GatewayClientLoginCallback, whose onValidateLoginCallback writes user token info
 * into the app's preferences. The thread then sends one Message to the handler, which closes the
 * dialog and calls onValidateUserSuccess or onError.
 */
package com.fendabex.peltevex.util

import android.app.Activity
import android.app.ProgressDialog
import android.os.Handler
import android.os.Message
import com.peltevex.mobilegateway.connectivity.GatewayClientLoginCallback
import com.peltevex.mobilegateway.connectivity.result.XmlResult
import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException
import com.peltevex.mobilegateway.connectivity.result.XmlResultUserInfo
import com.fendabex.peltevex.R
import com.fendabex.peltevex.activity.ICommonUnauthed
import org.slf4j.LoggerFactory

abstract class ValidateLogin(
  val common: ICommonUnauthed,
  val activity: Activity
) : GatewayClientLoginCallback {
  private val logger = LoggerFactory.getLogger(javaClass)

  private var progressDialog: ProgressDialog? = null
  /**
   * Resolved once at construction from the activity, so onValidateLoginCallback can write tokens
   * without needing a context.
   */
  private val prefs = Statics.getPrefs(activity)

  private val resultRetrievedHandler: Handler = Handler { msg ->
    logger.debug("userCreated handleMessage...")

    if (!activity.isDestroyed) {
      progressDialog?.dismiss()
    } else {
      logger.warn("activity is destroyed!")
    }

    // arg1 == 1 marks failure. An Exception is shown as an alert, unless the activity is
    // destroyed, without calling onError. Otherwise obj is the error XmlResult.
    if (msg.arg1 == Statics.ERROR) {
      val obj = msg.obj
      if (obj is Exception) {
        if (!activity.isDestroyed) AlertHelper.newAlertDialog(
          activity, "", obj.message,
          activity.getString(R.string.misc_ok)
        ).show()
      } else {
        onError(msg.obj as XmlResult)
      }
    } else {
      // A success passes no data to subclasses; the XmlResult in obj is ignored here.
      onValidateUserSuccess()
    }
    true
  }

  fun validate(username: String, password: String) {
    progressDialog = ProgressDialog.show(
      activity, "",
      activity.getString(R.string.progress_register_action), true, false
    )
    Thread {
      val message = Message()
      try {
        logger.debug("calling validateUser...")

        val client = common.newUnauthedGatewayClient()

        val result = client.genericLogin(username, password, this@ValidateLogin)

        logger.debug("calling validateUser...done")
        if (result.isError) {
          logger.error("Got error from api call: " + result.errorMessage)
          message.arg1 = Statics.ERROR
          message.obj = result
        } else {
          logger.debug("Api call success.")
          message.arg1 = Statics.SUCCESS
          message.obj = result
        }
      } catch (e: Exception) {
        logger.error(e.message, e)
        message.arg1 = Statics.ERROR
        message.obj = e
      } finally {
        resultRetrievedHandler.sendMessage(message)
      }
    }.start()
  }

  /**
   * A response without tokens is only logged and does not fail the login. The outcome is decided
   * by result.isError in validate.
   */
  override fun onValidateLoginCallback(res: XmlResultUserInfo) {
    try {
      Statics.applyUserTokenInfo(prefs, res)
    } catch (e: XmlResultParseException) {
      logger.warn("Tokens not found in the response")
    }
  }

  abstract fun onValidateUserSuccess()
  abstract fun onError(result: XmlResult)
}
