/*
 * Opens plain HttpURLConnections for AppAuth requests, with a 15 second connect timeout, a 10
 * second read timeout and no automatic redirects.
 */
package com.fendabex.peltevex.util

import android.net.Uri
import net.openid.appauth.connectivity.ConnectionBuilder
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

object SecureConnectionBuilder : ConnectionBuilder {
    @Throws(IOException::class)
    override fun openConnection(uri: Uri): HttpURLConnection {
        val conn = URL(uri.toString()).openConnection() as HttpURLConnection
        conn.connectTimeout = TimeUnit.SECONDS.toMillis(15).toInt()
        conn.readTimeout = TimeUnit.SECONDS.toMillis(10).toInt()
        // Redirect responses come back to the caller as they are.
        conn.instanceFollowRedirects = false
        return conn
    }
}
