package com.fendabex.peltevex.util

import android.app.Service
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthorizationService

/**
 * Instances come only from forActivity or forService.
 */
class OAuthService private constructor(private val context: Context) : IOAuthFreshTokenVendor {
    private var authorizationService: AuthorizationService? = null
    private var destroyed = false

    /**
     * Lazily (re)creates the AuthorizationService, including after onStop. After onDestroy it
     * always throws.
     */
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

    /**
     * Frees the AuthorizationService. The next ensureAuthorizationService() call builds a new one.
     */
    fun onStop() {
        authorizationService?.dispose()
        authorizationService = null
    }

    fun onDestroy() {
        onStop()
        destroyed = true
    }

    /**
     * Throws IllegalStateException once destroyed.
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
            // On stop the AuthorizationService is released, and on destroy this instance becomes
            // permanently unusable.
            activity.lifecycle.addObserver(observer)
            return service
        }

        /**
         * Bind an OAuthService to a Service
         */
        fun forService(service: Service): OAuthService {
            // No lifecycle observer is attached for services
            val oAuthService = OAuthService(service)
            // The AuthorizationService is disposed only if the caller invokes onStop or onDestroy
            // itself.
            return oAuthService
        }
    }
}
