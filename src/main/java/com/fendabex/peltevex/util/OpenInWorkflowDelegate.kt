package com.fendabex.peltevex.util

/**
 * Told by OpenInWorkflow how the printing of a shared document went.
 */
interface OpenInWorkflowDelegate {
    /**
     * The document could not be sent, or the login failed; errorMessage says why.
     */
    fun onError(errorMessage: String)

    /**
     * The document was sent for printing.
     */
    fun onOpenInWorkflowFinished()

    /**
     * OpenInWorkflow calls this when the user cancels its login.
     */
    fun onOpenInWorkflowCancelled()

    /**
     * The login dialog logged the user in.
     */
    fun onUserLoggedIn()
}
