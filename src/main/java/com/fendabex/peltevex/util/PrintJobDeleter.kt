package com.fendabex.peltevex.util

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Handler
import android.os.Message
import com.fendabex.peltevex.R
import com.fendabex.peltevex.activity.ICommonAuthed
import org.slf4j.LoggerFactory

/** Method will use news threads to call the server API and once every job was tried will call:
 *  <code>jobsDeleted()</code>
 */
abstract class PrintJobDeleter(val common: ICommonAuthed, val activity: Activity) {
    private val log = LoggerFactory.getLogger(this::class.java)
    private var progressDialog: ProgressDialog? = null

    /**
     * Shows a confirmation with the job count. Nothing is deleted unless the positive button is
     * pressed.
     */
    fun deleteJobs(jobIds: List<String>) {
        log.debug("deleteJob")

        AlertHelper.newAlertDialog(
            activity,
            activity.getString(R.string.misc_confirm),
            activity.getString(R.string.request_deleteXjobs).format(jobIds.size),
            activity.getString(R.string.misc_ok),
            activity.getString(R.string.misc_cancel)) {
                dialog, button ->
            log.debug("clicked: " + button)
            if (button == DialogInterface.BUTTON_POSITIVE) {
                doDeleteJobs(jobIds)
            }
        }.show()

    }

    private fun doDeleteJobs(jobIds: List<String>) {
        // This will spawn off a new thread to do the work:
        progressDialog = ProgressDialog.show(
            activity,
            "",
            activity.getString(R.string.progress_deleting_jobs),
            true,
            false)

        // One background thread deletes the jobs one after another, using a new authed client for
        // each job. Results come back through the handlers below.
        val t = Thread({
            // This one Message is reused for every job, so each send posts a copy made by
            // Message.obtain(message). A Message that is already queued cannot be sent again.
            val message = Message()

            try {
                jobIds.forEach { jobId ->
                    val client = common.newAuthedGatewayClient()

                    log.debug("calling delete job...")
                    val response = client.deletePrintJob(jobId)
                    log.debug("calling delete job...done")
                    // An error response does not stop the loop, so later jobs are still attempted.

                    if (response.isError) {
                        log.error("Got error from api call: " + response.errorMessage)
                        message.arg1 = Statics.ERROR
                        message.obj = response.errorMessage
                        jobDeleteErrorHandler.sendMessage(Message.obtain(message))
                    }

                }
                // Posted after the loop, also when the last job failed or the list is empty, so the
                // progress dialog is always dismissed.
                message.arg1 = Statics.SUCCESS
                jobsDeletedHandler.sendMessage(Message.obtain(message))

            } catch (ex: Exception) {
                // There was an error during the api call
                log.error(ex.message, ex)
                // A thrown exception goes to jobsDeletedHandler with arg1 = 1. That handler
                // dismisses the progress dialog and shows the message.
                message.arg1 = Statics.ERROR
                message.obj = ex.message ?: ex.toString()
                jobsDeletedHandler.sendMessage(Message.obtain(message))
            }
        })

        t.start()
    }

    /**
     * A Handler built without a Looper binds to the thread that constructs this object. That
     * thread must have a Looper, and the alerts run on it.
     */
    private val jobDeleteErrorHandler = Handler { msg ->
        log.debug("job delete error...")
        if (msg.arg1 == Statics.ERROR) {
            //There was an error during the api call and job wasn't deleted on server
            val errorMsg = msg.obj as String
            if (!activity.isDestroyed) AlertHelper.newAlertDialog(
                activity,
                "",
                errorMsg,
                activity.getString(R.string.misc_ok)
            ).show()
        }
        true
    }

    /**
     * arg1 = 1 means obj holds the error text; 0 means every job was tried.
     */
    private val jobsDeletedHandler = Handler { msg ->
        log.debug("jobs deleted...")
        if (!activity.isDestroyed) {
            progressDialog?.dismiss()
        }
        if (msg.arg1 == Statics.ERROR) {
            //There was an error during the api call
            val errorMsg = msg.obj as String
            if (!activity.isDestroyed) AlertHelper.newAlertDialog(
                activity,
                "",
                errorMsg,
                activity.getString(R.string.misc_ok)
            ).show()
        } else {
            //Jobs were deleted on the server
            jobsDeleted()
        }
        true
    }

    abstract fun jobsDeleted()
}
