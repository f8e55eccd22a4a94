/*
 * Keeps one lazily created AppAuth AuthorizationService per Activity or Service context and ties
 * its lifetime to that owner. ensureAuthorizationService builds the service on first use. onStop
 * disposes of it, so the next call builds a new one, and onDestroy disposes of it for good, after
 * which every call throws. forActivity wires onStop and onDestroy to the activity lifecycle, while
 * forService leaves both calls to the caller. The top-level functions choose the connection
 * builder for AppAuth and fetch the gateway's OpenID configuration.
 */
package com.fendabex.peltevex.util

import android.app.Service
import android.content.Context
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.connectivity.ConnectionBuilder

class OAuthService private constructor(private val context: Context) : IOAuthFreshTokenVendor {
    private var authorizationService: AuthorizationService? = null
    private var destroyed = false

    fun ensureAuthorizationService(): AuthorizationService {
        if (destroyed) {
            throw IllegalStateException("OAuthService has already been destroyed")
        }
        if (authorizationService === null) {
            authorizationService = AuthorizationService(
                context,
                AppAuthConfiguration.Builder()
                    .setConnectionBuilder(appAuthConnectionBuilder(true))
                    .build()
            )
        }
        // The field has just been assigned if it was null
        return authorizationService!!
    }

    fun onStop() {
        authorizationService?.dispose()
        authorizationService = null
    }

    fun onDestroy() {
        onStop()
        destroyed = true
    }

    /**
     * Any refresh goes through AuthStateManager using this object's AuthorizationService, so after
     * onDestroy this call throws just as ensureAuthorizationService does.
     */
    override fun getFreshAccessToken(): String {
        return AuthStateManager.getInstance(Statics.getPrefs(context))
            .getFreshAccessToken(ensureAuthorizationService())
    }

    companion object {
        /**
         * Bind an OAuthService to an Activity
         */
        fun forActivity(activity: ComponentActivity): OAuthService {
            val service = OAuthService(activity)
            val observer = object : DefaultLifecycleObserver {
                override fun onStop(owner: LifecycleOwner) {
                    service.onStop()
                }

                override fun onDestroy(owner: LifecycleOwner) {
                    service.onDestroy()
                }
            }
            // The observer stays registered for the activity's whole lifetime. After ON_STOP the
            // service is rebuilt on its next use, while ON_DESTROY leaves it permanently unusable.
            activity.lifecycle.addObserver(observer)
            return service
        }

        /**
         * Bind an OAuthService to a Service
         */
        fun forService(service: Service): OAuthService {
            // No lifecycle observer is attached for services
            val oAuthService = OAuthService(service)
            // With no observer attached, the owning Service must call onStop or onDestroy itself
            // for the AuthorizationService to be disposed of.
            return oAuthService
        }
    }
}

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

/**
 * The flag picks one of two builders. fetchMetadata passes its caller's flag, while
 * ensureAuthorizationService always passes true.
 */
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
    // The issuer is the https scheme with gatewayHost and port 7400 as the authority and /oauth/v1
    // as the path. gatewayHost is inserted into the authority unencoded, so it must already be
    // encoded and must not carry a port of its own.
    val discoveryUri =
        Uri.Builder()
            .scheme("https")
            .encodedAuthority("$gatewayHost:7400")
            .path("/oauth/v1")
            .build()

    // fetchFromIssuer appends the well-known openid-configuration path to this issuer and hands
    // either the parsed configuration or an exception to callback asynchronously.
    AuthorizationServiceConfiguration.fetchFromIssuer(
        discoveryUri,
        callback,
        appAuthConnectionBuilder(insecure),
    )
}
