package com.fendabex.peltevex.util

import android.net.Uri
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.connectivity.ConnectionBuilder
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

val naiveTrustManager =
    object : X509TrustManager {
        override fun checkClientTrusted(
            certs: Array<X509Certificate>,
            authType: String,
        ) {
        }

        override fun checkServerTrusted(
            certs: Array<X509Certificate>,
            authType: String,
        ) {
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }

val insecureSocketFactory: SSLSocketFactory =
    SSLContext.getInstance("TLS").apply {
        init(null, arrayOf<TrustManager>(naiveTrustManager), java.security.SecureRandom())
    }.socketFactory

fun appAuthConnectionBuilder(insecure: Boolean): ConnectionBuilder =
    if (insecure) {
        InsecureConnectionBuilder
    } else {
        SecureConnectionBuilder
    }

fun fetchMetadata(
    gatewayHost: String,
    insecure: Boolean,
    callback: AuthorizationServiceConfiguration.RetrieveConfigurationCallback,
) {
    val discoveryUri =
        Uri.Builder()
            .scheme("https")
            .encodedAuthority("$gatewayHost:7400")
            .path("/oauth/v1")
            .build()

    AuthorizationServiceConfiguration.fetchFromIssuer(
        discoveryUri,
        callback,
        appAuthConnectionBuilder(insecure),
    )
}
