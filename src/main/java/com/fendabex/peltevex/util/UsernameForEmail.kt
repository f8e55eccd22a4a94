/*
 * Looks up the username for an email address on a worker thread while a progress dialog blocks the
 * activity. validate starts the dialog and the thread, and the thread's finally block sends one
 * Message to the handler. The handler runs on the Looper it was built on, closes the dialog, and
 * routes the outcome to onUsernameReceived or onError.
 */
package com.fendabex.peltevex.util

import android.app.Activity
import android.app.ProgressDialog
import android.os.Handler
import android.os.Message
import com.peltevex.mobilegateway.connectivity.result.XmlResult
import com.fendabex.peltevex.R
import com.fendabex.peltevex.activity.ICommonUnauthed
import org.slf4j.LoggerFactory

abstract class UsernameForEmail(
  val common: ICommonUnauthed,
  val activity: Activity
) {
  private val logger = LoggerFactory.getLogger(javaClass)

  private var progressDialog: ProgressDialog? = null
  /**
   * The result is routed even when the activity is destroyed, so subclass callbacks may run after
   * destruction.
   */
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
      // On success, the response's resultString is taken as the username.
      val xmlResult = msg.obj as XmlResult
      onUsernameReceived(xmlResult.resultString)
    }
    true
  }

  /**
   * Must run on a thread with a Looper, normally the UI thread, since it shows a dialog.
   */
  fun validate(email: String) {
    progressDialog = ProgressDialog.show(
      activity, "",
      activity.getString(R.string.progress_checking_email), true, false
    )
    Thread {
      val message = Message()
      try {
        logger.debug("calling usernameForEmail...")

        val client = common.newUnauthedGatewayClient()

        val result = client.usernameForEmail(email)

        logger.debug("calling usernameForEmail...done")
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
        // Exceptions from building the client or from the call are sent with the Exception itself
        // as obj, which the handler tells apart from an XmlResult.
        logger.error(e.message, e)
        message.arg1 = Statics.ERROR
        message.obj = e
      } finally {
        resultRetrievedHandler.sendMessage(message)
      }
    }.start()
  }

  abstract fun onUsernameReceived(username: String)
  abstract fun onError(result: XmlResult)
}
