/*
 * Writes MDM-supplied gateway, user and API key settings into the app preferences and then
 * refreshes the server configuration. Implementers supply common and activity, and the default
 * applySettings passes them to the companion. The companion edits common.prefs and saves, and only
 * then starts the server config retrieval, so it reads the new values. When MDM SSO is enabled,
 * the retrieval callback either validates the stored username or clears the login, and each
 * clearing path fires a server-config-changed event on the main thread.
 */
package com.fendabex.peltevex.mdm

import android.app.Activity
import android.content.Context
import android.os.Handler
import com.peltevex.mobilegateway.connectivity.result.XmlResult
import com.fendabex.peltevex.R
import com.fendabex.peltevex.activity.ICommonUnauthed
import com.fendabex.peltevex.event.EventHandler
import com.fendabex.peltevex.util.AlertHelper
import com.fendabex.peltevex.util.ServerConfigRetriever
import com.fendabex.peltevex.util.Statics
import com.fendabex.peltevex.util.ValidateUsername
import org.slf4j.Logger
import org.slf4j.LoggerFactory

interface IAppConfigApply {
    val common: ICommonUnauthed
    val activity: Activity

    fun applySettings(settings: MdmSettings?){
        applySettings(common, activity, settings)
    }

    companion object{
        val log: Logger = LoggerFactory.getLogger("IAppConfigApply")

        /**
         * Only non-null settings overwrite stored prefs. Absent values keep their stored values,
         * and null settings leave the prefs as they are.
         */
        fun applySettings(common: ICommonUnauthed, activity: Activity, settings: MdmSettings?){
            if(settings == null) {
                log.warn("Empty settings supplied!")
                return
            }

            val editor = common.prefs.edit()

            if(settings.apiKey != null){
                log.debug("Have '"+MdmConstants.GW_API_KEY+"' key = hidden")
                editor.putString("PREFS_APIKEY", settings.apiKey)
                editor.apply()
            }

            if(settings.gateway != null){
                // gateway is a host and port pair; the port is stored as an int.
                log.debug("Have '"+MdmConstants.GW_HOST_KEY+"' key = " + settings.gateway!!.first)
                editor.putString("PREFS_GATEWAY_HOST", settings.gateway!!.first)

                log.debug("Have '"+MdmConstants.GW_PORT_KEY+"' key = " + settings.gateway!!.second)
                editor.putInt("PREFS_GATEWAY_PORT", settings.gateway!!.second)
            }

            if(settings.user != null){
                log.debug("Have '"+MdmConstants.GW_USER_KEY+"' key = " + settings.user!!)

                // The username is written through Statics rather than under a key here, using the
                // same editor, so it is saved with the rest.
                Statics.putPrefsUsername(editor, settings.user!!)
            }
            log.debug("Applying new gateway settings...")
            // Saves all edits made above before loadConfigAndCheckUserValidation, which reads the
            // same prefs.
            editor.apply()
            editor.commit()
            log.debug("Applying new gateway settings...done")

            loadConfigAndCheckUserValidation(common, activity)
        }

        internal fun fireServerConfigChanged(context: Context) {
            log.debug("Fire config changed event.")
            // Posting to the main looper makes listeners run on the main thread whatever thread
            // the caller is on.
            Handler(context.mainLooper).post { EventHandler.get().fireServerConfigChanged() }
        }

        // Loads the server config and, with MDM SSO enabled, validates the stored user
        private fun loadConfigAndCheckUserValidation(common: ICommonUnauthed, activity: Activity) {
            // Without stored gateway details nothing is retrieved and no event fires.
            if (Statics.hasGatewayDetails(common.prefs)) {
                object : ServerConfigRetriever(common, activity) {
                    public override fun onServerConfigRetrieved() {
                        log.debug("Server config retrieved!")
                        // With MDM SSO off, a retrieved config leaves the login untouched.
                        if (com.fendabex.peltevex.Settings.get().isMdmSsoEnabled) {
                            if (Statics.hasValidRegistration(common.prefs)) {
                                log.debug("Username available. Authenticating...")
                                // Perform login
                                object : ValidateUsername(common, activity) {
                                    public override fun onValidateUsernameSuccess() {
                                        log.debug("Authentication OK.")
                                    }

                                    // A failed validation clears the login and notifies listeners
                                    // so the UI can react. The login is cleared on the UI thread,
                                    // where the account page reads it while the pager builds it.
                                    public override fun onError(result: XmlResult) {
                                        log.error("Error on validating user!")
                                        activity.runOnUiThread {
                                            Statics.resetLogin(common.prefs)
                                            fireServerConfigChanged(activity)
                                        }
                                    }
                                }.validate(Statics.getPrefsUsername(common.prefs))
                            } else {
                                // Without a valid stored registration the login is cleared at
                                // once, with no validation request.
                                log.debug("No username supplied by MDM, resetting login.")
                                Statics.resetLogin(common.prefs)
                                fireServerConfigChanged(activity)
                            }
                        }
                    }

                    public override fun onError(errMsg: String) {
                        // The alert needs an Activity context, so when common is not an Activity
                        // the error is dropped without notice.
                        if(common is Activity) common.runOnUiThread {
                            val builder = AlertHelper.newAlertDialog(common, "", errMsg, common.getString(R.string.misc_ok))
                            builder.show()
                        }
                    }
                }.retrieve()
            }

        }

    }



}
