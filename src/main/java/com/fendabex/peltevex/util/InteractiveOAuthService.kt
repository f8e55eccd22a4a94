/*
 * Runs the browser-based OpenID Connect login and logout for one ComponentActivity through
 * AppAuth. doOAuthLogin builds an authorization-code request and launches it through
 * authorizationRequestLauncher. The result callback records the outcome in AuthStateManager,
 * trades the code for tokens in redeemCodeForTokens, stores the username and tokens in
 * preferences, and reports through one of the four constructor callbacks. doLogOut clears the
 * stored auth state first. Then, if an end-session endpoint and an id token exist, it launches the
 * end-session request through logoutRequestLauncher, whose result is only logged. Both launchers
 * are registered while the object is constructed, so it must be created before the activity
 * reaches STARTED, as registerForActivityResult requires.
 */
package com.fendabex.peltevex.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import com.auth0.android.jwt.JWT
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.EndSessionRequest
import net.openid.appauth.EndSessionResponse
import net.openid.appauth.ResponseTypeValues
import net.openid.appauth.TokenResponse
import org.json.JSONObject

/**
 * Interactive OAuth service for Activities
 */
class InteractiveOAuthService(
    private val oAuthService: OAuthService,
    private val activity: ComponentActivity,
    private val onLogin: () -> Unit,
    private val onCancelledLogin: () -> Unit,
    private val onFailedLogin: (AuthorizationException) -> Unit,
    private val onCriticalError: (String) -> Unit
) {
    /**
     * Handles the return from the browser authorization step. The checks run from the outer result
     * down to its payload: a cancelled result or any code other than OK ends the flow before the
     * intent is parsed, so AppAuth extras are read only from an OK result.
     */
    private val authorizationRequestLauncher =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result === null) {
                Log.e(TAG, "Authorization flow failed: No result returned")
                onCriticalError("No result returned")
                return@registerForActivityResult
            }
            // A cancelled result goes to onCancelledLogin, the only path that reaches that
            // callback.
            if (result.resultCode == Activity.RESULT_CANCELED) {
                Log.e(TAG, "Authorization flow was cancelled by the user")
                onCancelledLogin()
                return@registerForActivityResult
            }
            if (result.resultCode != Activity.RESULT_OK) {
                Log.e(
                    TAG,
                    "Authorization flow failed: result is neither CANCELED nor OK: " + result.resultCode + " " + result.data
                )
                onCriticalError("Result is neither CANCELED nor OK")
                return@registerForActivityResult
            }
            val data = result.data
            if (data === null) {
                Log.e(TAG, "Authorization flow failed: No data returned")
                onCriticalError("No data returned")
                return@registerForActivityResult
            }
            // Both values are parsed from the same intent, and AuthStateManager receives the pair
            // before any branching, so its stored state follows the outcome even when login fails.
            val ex = AuthorizationException.fromIntent(data)
            val resp = AuthorizationResponse.fromIntent(data)
            AuthStateManager.getInstance(Statics.getPrefs(activity)).updateAfterAuthorization(resp, ex)
            // A response is checked before an exception. The code is then redeemed asynchronously,
            // so onLogin and the remaining failure callbacks fire from the token request's
            // callback, after this launcher callback has returned.
            if (resp !== null) {
                Log.i(TAG, "Authorization response received")
                redeemCodeForTokens(resp) { tokenResponse: TokenResponse ->
                    if (tokenResponse.accessToken === null || tokenResponse.refreshToken === null) {
                        Log.e(
                            TAG,
                            "Authorization flow failed: No access or refresh token received from the token endpoint"
                        )
                        onCriticalError("No access or refresh token received from the token endpoint")
                        return@redeemCodeForTokens
                    }
                    // The username is read from the id token's preferred_username claim
                    val usernameClaim = if (tokenResponse.idToken != null) {
                        // The !! is needed because Kotlin cannot smart-cast this Java-side
                        // property; the null check just above guarantees it is set.
                        val idToken = JWT(tokenResponse.idToken!!)
                        idToken.getClaim("preferred_username")
                    } else {
                        // Without an id token, read the name claim from the access token
                        val accessToken = JWT(tokenResponse.accessToken!!)
                        accessToken.getClaim("name")
                    }
                    val prefs = Statics.getPrefs(activity)
                    val editor = prefs.edit()
                    // asString() yields null when the claim is absent, and that null is what
                    // reaches putPrefsUsername.
                    Statics.putPrefsUsername(editor, usernameClaim.asString())
                    editor.putTokens(TokenPrefs.OAuth)
                    // apply() writes to disk asynchronously, but SharedPreferences updates its
                    // in-memory copy at once, so code run from onLogin that reads the same prefs
                    // sees the new values.
                    editor.apply()
                    Log.w(
                        TAG,
                        "Tokens from OAuth received, stored and ready to use"
                    )
                    onLogin()
                }
            } else if (ex !== null) {
                Log.e(
                    TAG,
                    "Authorization flow failed: " + ex.errorDescription
                )
                onFailedLogin(ex)
            } else {
                Log.e(
                    TAG,
                    "Authorization flow failed: no AuthorizationResponse or AuthorizationException received, is AppAuth broken?"
                )
                onCriticalError("No AuthorizationResponse or AuthorizationException received")
            }
        }

    /**
     * Handles the return from the end-session step. Its checks mirror those of the login launcher,
     * but every outcome is only logged: doLogOut has already cleared local state, so nothing here
     * changes state or calls back.
     */
    private val logoutRequestLauncher =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result === null) {
                Log.e(TAG, "Logout flow failed: No result returned")
                return@registerForActivityResult
            }
            if (result.resultCode == Activity.RESULT_CANCELED) {
                Log.e(TAG, "Logout flow was cancelled by the user")
                return@registerForActivityResult
            }
            if (result.resultCode != Activity.RESULT_OK) {
                Log.e(
                    TAG,
                    "Logout flow failed: result is neither CANCELED nor OK: " + result.resultCode + " " + result.data
                )
                return@registerForActivityResult
            }
            val data = result.data
            if (data === null) {
                Log.e(TAG, "Logout flow failed: No data returned")
                return@registerForActivityResult
            }
            val ex = AuthorizationException.fromIntent(data)
            val resp = EndSessionResponse.fromIntent(data)
            if (resp !== null) {
                Log.i(TAG, "Logout response received, clearing user $resp")
            } else if (ex !== null) {
                Log.e(
                    TAG,
                    "Logout flow failed: " + ex.errorDescription
                )
            } else {
                Log.e(
                    TAG,
                    "Logout flow failed: no EndSessionResponse or AuthorizationException received, is AppAuth broken?"
                )
            }
        }

    /**
     * Returns at once; the outcome arrives later through the launcher's callback and then one of
     * the constructor callbacks.
     */
    fun doOAuthLogin(metadata: AuthorizationServiceConfiguration) {
        val intent = getAuthorizationRedirectIntent(metadata)
        authorizationRequestLauncher.launch(intent)
    }

    private fun getAuthorizationRedirectIntent(metadata: AuthorizationServiceConfiguration): Intent {
        // The request asks for an authorization code, so tokens come only from the later exchange
        // in redeemCodeForTokens. The Builder also generates a PKCE code verifier by default,
        // which the token exchange request later sends.
        val request = AuthorizationRequest.Builder(
            metadata,
            "mobile-application",
            ResponseTypeValues.CODE,
            Uri.Builder()
                .scheme("com.fendabex.peltevex")
                .authority("logincallback")
                .build()
        )
            .setClaims(RequiredClaims)
            .setScopes(
                AuthorizationRequest.Scope.OPENID,
                AuthorizationRequest.Scope.PROFILE
            )
            .build()
        // ensureAuthorizationService throws once the OAuthService has been destroyed, so no login
        // can start after that point.
        return oAuthService.ensureAuthorizationService()
            .getAuthorizationRequestIntent(request)
    }

    /**
     * Exchanges the authorization code for tokens via the token endpoint.
     * @param authResponse The authorizationResponse received from the authorization endpoint.
     * @param onSuccess What to do on a non-null token response
     */
    private fun redeemCodeForTokens(
        authResponse: AuthorizationResponse,
        onSuccess: (TokenResponse) -> Unit
    ) {
        // The empty map adds no extra parameters. The code, the redirect URI and the code verifier
        // are taken from the authorization request held in authResponse.
        val tokenExchangeRequest =
            authResponse.createTokenExchangeRequest(LinkedHashMap())
        // The callback runs once the network exchange completes. As with the authorization result,
        // AuthStateManager receives the token result before any branching.
        oAuthService.ensureAuthorizationService().performTokenRequest(
            tokenExchangeRequest
        ) { resp: TokenResponse?, ex: AuthorizationException? ->
            AuthStateManager.getInstance(Statics.getPrefs(activity)).updateAfterTokenResponse(resp, ex)
            if (resp != null) {
                Log.i(
                    TAG,
                    "Authorization code grant response received successfully"
                )
                Log.d(
                    TAG,
                    "AT: " + (resp.accessToken != null) + ", RT: " + (resp.refreshToken != null) + ", IDT: " + (resp.idToken != null)
                )
                onSuccess(resp)
            } else if (ex != null) {
                Log.e(TAG, "Failed to redeem code for tokens")
                // Token endpoint errors use the same onFailedLogin callback as authorization
                // errors, so a caller cannot tell from the callback which of the two stages
                // failed.
                onFailedLogin(ex)
            } else {
                Log.e(
                    TAG,
                    "Failed to redeem code for tokens: no TokenResponse or AuthorizationException received, is AppAuth broken?"
                )
                onCriticalError("No TokenResponse or AuthorizationException received")
            }
        }
    }

    /**
     * Builds the logout request with the id token as a hint that names the session to end, plus a
     * post-logout redirect that brings the browser back to the app. The additional parameter map
     * is empty.
     */
    private fun getEndSessionRedirectIntent(
        metadata: AuthorizationServiceConfiguration,
        idToken: String
    ): Intent {
        val additionalParams: MutableMap<String, String> = LinkedHashMap()
        val request = EndSessionRequest.Builder(metadata)
            .setIdTokenHint(idToken)
            .setPostLogoutRedirectUri(
                Uri.Builder()
                    .scheme("com.fendabex.peltevex")
                    .authority("logoutcallback")
                    .build()
            )
            .setAdditionalParameters(additionalParams)
            .build()
        return oAuthService.ensureAuthorizationService()
            .getEndSessionRequestIntent(request)
    }

    fun doLogOut(metadata: AuthorizationServiceConfiguration) {
        // The id token is read before clearUser runs, because it comes from the same
        // AuthStateManager state that clearUser clears.
        val idToken = AuthStateManager.getInstance(Statics.getPrefs(activity)).current.idToken
        clearUser()
        // Local state is already cleared at this point, so when either the endpoint or the id
        // token is missing, the logout is local only and no browser is opened.
        if (metadata.endSessionEndpoint === null || idToken === null) {
            Log.w(
                TAG,
                "Missing end session endpoint or id token, will not initiate oauth logout"
            )
            return
        }
        val intent = getEndSessionRedirectIntent(metadata, idToken)
        logoutRequestLauncher.launch(intent)
    }

    private fun clearUser() {
        AuthStateManager.getInstance(Statics.getPrefs(activity)).clear()
    }

    companion object {
        private const val TAG = "OAUTH"

        /**
         * Annotate the ID token request
         * with the preferred username claim.
         */
        private val RequiredClaims = JSONObject(
            mapOf("id_token" to mapOf("preferred_username" to null))
        )
    }
}
