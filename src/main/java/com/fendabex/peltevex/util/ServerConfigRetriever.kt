/*
 * Fetches the server configuration on a worker thread and reports the outcome on the thread that
 * built the object. retrieve shows a non-cancelable progress dialog when the context is an
 * Activity, then lets ServerConfigRetrieverCore do the work and post a Message to the handler. The
 * handler closes the dialog and calls onError or onServerConfigRetrieved depending on arg1.
 */
package com.fendabex.peltevex.util

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.os.Handler
import com.fendabex.peltevex.R
import com.fendabex.peltevex.activity.ICommonUnauthed
import org.slf4j.LoggerFactory

abstract class ServerConfigRetriever(
  val common: ICommonUnauthed,
  val context: Context
) {
  private val logger = LoggerFactory.getLogger(javaClass)

  private val isActivity = context is Activity
  private val activity = context as? Activity
  private var progressDialog: ProgressDialog? = null

  /**
   * Handler(Callback) uses the Looper of the thread that constructs it, so build this object on
   * the UI thread.
   */
  private val serverConfigRetrievedHandler: Handler = Handler { msg ->
    logger.debug("server config handleMessage...")

    // The dialog is only touched while the Activity is alive, but the result callbacks still run
    // afterwards.
    if (isActivity && !activity!!.isDestroyed) {
      progressDialog?.dismiss()
    }

    if (msg.arg1 == Statics.ERROR) {
      onError(msg.obj as String)
    } else {
      onServerConfigRetrieved()
    }
    true
  }

  fun retrieve() {
    if (isActivity) {
      progressDialog = ProgressDialog.show(
        activity!!, "",
        activity.getString(R.string.progress_retrieving_settings), true, false
      )
    }
    Thread {
      ServerConfigRetrieverCore.retrieveServerConfigAndSetItAndBuildMessage(common) { message ->
        serverConfigRetrievedHandler.sendMessage(message)
      }
    }.start()
  }

  abstract fun onError(errMsg: String)
  abstract fun onServerConfigRetrieved()
}
