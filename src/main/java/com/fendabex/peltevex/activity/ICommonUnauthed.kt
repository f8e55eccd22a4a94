/*
 * Contract for hosts that expose shared preferences and build an unauthenticated gateway client,
 * which may throw on I/O or parse failure.
 */
package com.fendabex.peltevex.activity

import android.content.SharedPreferences
import com.peltevex.mobilegateway.connectivity.IGatewayClient
import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException
import java.io.IOException

interface ICommonUnauthed {
    val prefs: SharedPreferences
    @Throws(IOException::class, XmlResultParseException::class)
    fun newUnauthedGatewayClient():IGatewayClient
}
