/*
 * Opens AppAuth connections, rejecting plain http. It builds the connection through
 * SecureConnectionBuilder. For HTTPS connections it then installs insecureSocketFactory and a
 * hostname verifier that returns true for every host.
 */
package com.fendabex.peltevex.util

import android.net.Uri
import java.io.IOException
import java.net.HttpURLConnection
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import net.openid.appauth.connectivity.ConnectionBuilder

object InsecureConnectionBuilder : ConnectionBuilder {

    @Throws(IOException::class)
    override fun openConnection(uri: Uri): HttpURLConnection {
        // Only the exact scheme "http" is rejected; any other scheme goes on to
        // SecureConnectionBuilder.
        if ("http" == uri.getScheme()) {
            throw IllegalArgumentException("Only https connections are permitted")
        }
        val conn = SecureConnectionBuilder.openConnection(uri)
        // A connection that is not an HttpsURLConnection is returned unchanged.
        if (conn is HttpsURLConnection) {
            conn.sslSocketFactory = insecureSocketFactory
            conn.hostnameVerifier = HostnameVerifier { hostname, session -> true }
        }
        return conn
    }
}
