/*
 * Keeps the AppAuth AuthState in memory and persists it as JSON under one SharedPreferences key.
 * The state is loaded lazily by current; replace and both update methods write to prefs first and
 * swap the in-memory reference only after the commit succeeds. getFreshAccessToken blocks on a
 * semaphore until AppAuth's fresh-token callback runs, stores the possibly refreshed state, and
 * turns OAuth token errors into a login reset. Instances come from a weakly held singleton, so a
 * collected manager is rebuilt from prefs.
 */
package com.fendabex.peltevex.util

import android.content.SharedPreferences
import android.util.Log
import com.fendabex.peltevex.exception.RefreshTokenException
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.TokenResponse
import org.json.JSONException
import java.lang.ref.WeakReference
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock

internal class AuthStateManager private constructor(private val prefs: SharedPreferences) {

    private val prefsLock = ReentrantLock()
    private val currentAuthState: AtomicReference<AuthState> = AtomicReference()

    /**
     * When two threads load at once, compareAndSet lets only the first stored state win and both
     * callers return that same object.
     */
    val current: AuthState
        get() {
            if (this.currentAuthState.get() != null) {
                return this.currentAuthState.get()
            }
            val state = this.readState()
            return if (this.currentAuthState.compareAndSet(null, state)) {
                state
            } else {
                this.currentAuthState.get()
            }
        }

    /**
     * If the commit fails, check throws IllegalStateException before set, so the in-memory state
     * stays as it was.
     */
    fun replace(state: AuthState): AuthState {
        writeState(state)
        currentAuthState.set(state)
        return state
    }

    fun updateAfterAuthorization(
        response: AuthorizationResponse?,
        ex: AuthorizationException?
    ): AuthState {
        // The shared AuthState object is mutated in place and then persisted, so other holders of
        // current see the change.
        val current = current
        current.update(response, ex)
        return replace(current)
    }

    fun updateAfterTokenResponse(
        response: TokenResponse?,
        ex: AuthorizationException?
    ): AuthState {
        val current = current
        current.update(response, ex)
        return replace(current)
    }

    /* blocking! */
    fun getFreshAccessToken(authorizationService: AuthorizationService): String {
        // With zero permits, acquire waits until the callback releases; if that callback would be
        // delivered on the calling thread after this returns, the call never ends.
        val semaphore = Semaphore(0)
        val current = this.current
        var result: FreshTokensResult? = null
        // Writing inside the callback persists any tokens AppAuth refreshed before the action ran.
        current.performActionWithFreshTokens(authorizationService) { accessToken, idToken, ex ->
            writeState(current)
            result = FreshTokensResult(accessToken, idToken, ex)
            semaphore.release()
        }
        semaphore.acquire()

        // release follows the assignment, so after acquire returns, result is visible here.
        val freshTokens = result
            ?: throw BrokenAuthException("An action was performed with fresh tokens, but we didn't actually get any tokens")
        freshTokens.ex?.let { ex ->
            when (ex.type) {
                // An OAuth token error clears the stored login and surfaces as
                // RefreshTokenException; every other error type is rethrown unchanged.
                AuthorizationException.TYPE_OAUTH_TOKEN_ERROR -> {
                    Log.d(TAG, ex.errorDescription ?: "")
                    Statics.resetLogin(prefs)
                    throw RefreshTokenException("Invalid session. Please log in.",
                        Throwable(ex)
                    )
                }
                else -> {
                    throw ex
                }
            }
        }
        return freshTokens.accessToken
            ?: throw BrokenAuthException("An action was performed with fresh tokens, but we didn't actually get an access token")
    }

    /**
     * Persists an empty AuthState, so later reads also start unauthenticated.
     */
    fun clear() {
        replace(AuthState())
    }

    private fun readState(): AuthState {
        prefsLock.lock()
        return try {
            // A missing key and unparseable JSON both yield a new empty AuthState; the bad stored
            // value is left in prefs.
            val data: String = prefs.getString(KEY_STATE, null) ?: return AuthState()
            try {
                AuthState.jsonDeserialize(data)
            } catch (ex: JSONException) {
                Log.w(TAG, "Failed to deserialize stored auth state - discarding")
                AuthState()
            }

        } finally {
            prefsLock.unlock()
        }
    }

    /**
     * A null state removes the key; the lock keeps reads and writes in this process from
     * interleaving.
     */
    private fun writeState(state: AuthState?) {
        prefsLock.lock()
        try {
            val editor = prefs.edit()
            if (state == null) {
                editor.remove(KEY_STATE)
            } else {
                editor.putString(KEY_STATE, state.jsonSerializeString())
            }
            check(editor.commit()) { "Failed to write state to shared prefs" }
        } finally {
            prefsLock.unlock()
        }
    }

    data class FreshTokensResult(
        var accessToken: String?,
        var idToken: String?,
        var ex: AuthorizationException?)

    companion object {

        /**
         * If the weak reference is cleared, getInstance builds a new manager; while one is alive,
         * the prefs argument is ignored.
         */
        private val INSTANCE_REF = AtomicReference(WeakReference<AuthStateManager>(null))

        private const val TAG = "AuthStateManager"

        private const val KEY_STATE = "appAuthAuthState"

        fun getInstance(prefs: SharedPreferences): AuthStateManager {
            var manager: AuthStateManager? = INSTANCE_REF.get().get()
            if (manager == null) {
                manager = AuthStateManager(prefs)
                INSTANCE_REF.set(WeakReference(manager))
            }

            return manager
        }
    }


}
