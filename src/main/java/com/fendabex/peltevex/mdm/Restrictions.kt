/*
 * Reads the managed app restrictions from Android's RestrictionsManager and turns the gateway,
 * user and API key entries into an MdmSettings. It then hands that MdmSettings to
 * IAppConfigApply.applySettings. apply reports whether anything was found, so callers know whether
 * any restriction was applied.
 */
package com.fendabex.peltevex.mdm

import android.app.Activity
import android.content.Context
import android.content.RestrictionsManager
import android.os.Bundle
import com.fendabex.peltevex.activity.ICommonUnauthed
import org.slf4j.LoggerFactory

class Restrictions(override val common: ICommonUnauthed, override val activity: Activity) : IAppConfigApply{
    private val log = LoggerFactory.getLogger(javaClass)


    /**
     * Returns true only when at least one of gateway, user or API key was present and applied;
     * false leaves prefs untouched.
     */
    fun apply(): Boolean {
        log.debug("Trying restrictions...")
        val settings = readRestrictions()

        if(settings != null){
            log.debug("Found, applying now...")
            this.applySettings(settings)
            log.debug("Found, applying now...done")
            return true
        }
        return false
    }

    private fun readRestrictions(): MdmSettings? {
        log.debug("Retrieving restrictions from RestrictionsManager...")
        val restrictionsManager = activity.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager
        // applicationRestrictions is a Bundle of the values an admin set; keys that were not set
        // are absent.
        val appRestrictions = restrictionsManager.applicationRestrictions
        log.debug("Retrieving restrictions from RestrictionsManager...done")

        var settings : MdmSettings? = null

        var anyValid = false // If any of gw/user/apikey is valid, pass these to settings

        settings = MdmSettings()

        val gwinfo = extractGwInfoFromBundle(appRestrictions)
        if(gwinfo != null){
            settings.gateway = gwinfo
            log.debug("Have valid gateway settings from restrictions.")
            anyValid = true
        }else{
            log.warn("No gateway settings could be retrieved from restrictions!")
        }

        val user = extractUserInfoFromBundle(appRestrictions)
        if(user != null){
            settings.user = user
            log.debug("Have valid user settings from restrictions.")
            anyValid = true
        } else {
            log.warn("No user settings could be retrieved from restrictions!")
        }

        val apikey = extractApiKeyInfoFromBundle(appRestrictions)
        if(apikey != null){
            settings.apiKey = apikey
            log.debug("Have valid apikey settings from restrictions.")
            anyValid = true
        } else {
            log.warn("No apikey settings could be retrieved from restrictions!")
        }
        // With no entry found, null is returned instead of an empty MdmSettings, so apply reports
        // false.
        if(!anyValid) settings = null
        return settings
    }

    /**
     * A gateway needs the host key, and a port key on its own is ignored. A host key with no port,
     * say host "gw", gives ("gw", 9444), and a null host value becomes an empty string.
     */
    private fun extractGwInfoFromBundle(appRestrictions: Bundle): Pair<String, Int>? {
        var gwconf: Pair<String, Int>? = null
        if(appRestrictions.containsKey(MdmConstants.GW_HOST_KEY)){
            val host: String = appRestrictions.getString(MdmConstants.GW_HOST_KEY, "")
            log.debug("Found '"+MdmConstants.GW_HOST_KEY+"' in restrictions bundle: " + host)
            var port = 9444
            if(appRestrictions.containsKey(MdmConstants.GW_PORT_KEY)){
                // A port key holding a non-int value also falls back to 9444.
                port = appRestrictions.getInt(MdmConstants.GW_PORT_KEY, 9444)
                log.debug("Found '"+MdmConstants.GW_PORT_KEY+"' in restrictions bundle: " + port)
            }
            gwconf = Pair(host, port)
        }
        return gwconf
    }

    private fun extractUserInfoFromBundle(appRestrictions: Bundle): String? {
        var user: String? = null
        if(appRestrictions.containsKey(MdmConstants.GW_USER_KEY)){
            // A present key with a null value returns null, which counts as no user.
            user = appRestrictions.getString(MdmConstants.GW_USER_KEY)
            log.debug("Found '" + MdmConstants.GW_USER_KEY + "' in restrictions bundle: " + user)
        }
        return user
    }

    private fun extractApiKeyInfoFromBundle(appRestrictions: Bundle): String? {
        var apikey: String? = null
        if(appRestrictions.containsKey(MdmConstants.GW_API_KEY)){
            // Same rule as the user: a null value counts as absent, and the value itself is not
            // logged.
            apikey = appRestrictions.getString(MdmConstants.GW_API_KEY)
            log.debug("Found '"+MdmConstants.GW_API_KEY+"' in restrictions bundle: hidden")
        }
        return apikey
    }

}
