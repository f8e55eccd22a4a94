/*
 * Shows an alert when gateway details are missing from the given preferences, choosing the message
 * text from the server configuration in Settings. Nothing is shown when the details are present.
 * Each dialog has an empty title and a single OK button whose listener does nothing, so tapping it
 * only dismisses the dialog.
 */
package com.fendabex.peltevex.fragment.main

import android.app.Activity
import android.content.DialogInterface
import android.content.SharedPreferences
import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException
import com.fendabex.peltevex.R
import com.fendabex.peltevex.Settings
import com.fendabex.peltevex.util.AlertHelper
import com.fendabex.peltevex.util.Statics

class SettingsFragmentHelper {

    companion object {
        fun showSettingsMissingMessage(activity: Activity, prefs: SharedPreferences) {
            // The whole check is skipped once the gateway details are stored, so callers may
            // invoke this on every visit without extra guards.
            if (Statics.hasGatewayDetails(prefs).not()) {
                try {
                    // The QuickId variant of the message is chosen only when a server config
                    // exists and its isMobileShowQuickId flag is set; otherwise the NoQuickId text
                    // is used.
                    if (Settings.get().hasServerConfig() && Settings.get().serverConfig.isMobileShowQuickId) {
                        AlertHelper.newAlertDialog(activity, "", activity.getString(R.string.info_txt_NoGW), activity.getString(R.string.misc_ok), DialogInterface.OnClickListener {
                            dialog, which ->
                        }).show()
                    } else {
                        AlertHelper.newAlertDialog(activity, "", activity.getString(R.string.info_txt_NoGW_NoQuickId), activity.getString(R.string.misc_ok), DialogInterface.OnClickListener {
                            dialog, which ->
                        }).show()
                    }
                } catch (e: XmlResultParseException) {
                    // If reading the settings throws XmlResultParseException, a generic
                    // internal-error alert is shown instead of either gateway message.
                    AlertHelper.newAlertDialog(activity, "", activity.getString(R.string.alert_internal_error), activity.getString(R.string.misc_ok), DialogInterface.OnClickListener {
                        dialog, which ->
                    }).show()
                }
            }
        }
    }

}
