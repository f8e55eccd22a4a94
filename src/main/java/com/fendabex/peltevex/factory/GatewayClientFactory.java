/*
 * Builds gateway API clients from the connection settings stored in SharedPreferences, either with
 * no token or with a current access token. Before any client is built, ensureClientVersion makes
 * sure an API version is stored, probing the gateway once through testAndResolveClientVersion and
 * saving the answer. For authenticated clients the stored token kind decides the source. Legacy
 * tokens are refreshed here when near expiry and the new pair is written back to prefs, while
 * OAuth tokens come from the supplied vendor. createGatewayClientInstance reads host, port, API
 * key and version from prefs each time it is called.
 */
package com.fendabex.peltevex.factory;

import android.content.SharedPreferences;

import com.peltevex.mobilegateway.connectivity.IGatewayClient;
import com.peltevex.mobilegateway.connectivity.http.GatewayClient;
import com.peltevex.mobilegateway.connectivity.result.XmlResult;
import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException;
import com.peltevex.mobilegateway.connectivity.result.XmlResultTokenInfo;
import com.fendabex.peltevex.exception.RefreshTokenException;
import com.fendabex.peltevex.util.IOAuthFreshTokenVendor;
import com.fendabex.peltevex.util.PrefsTokensKt;
import com.fendabex.peltevex.util.Statics;
import com.fendabex.peltevex.util.TokenPrefs;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains factory methods for gw clients and logic for deciding on which api client version to query.
 */
public class GatewayClientFactory {
    private static final Logger log = LoggerFactory.getLogger(GatewayClientFactory.class);

    private static final String CLIENT_VERSION = "5.0.0";
    private static final String LEGACY_CLIENT_VERSION = "4.2.10";
    /**
     * Safety margin in milliseconds: a legacy token counts as expired once less than 5 seconds
     * remain before its stored expiry.
     */
    private static final long TIME_SKEW = 5000;
    private static final int MILLISECONDS_IN_SECOND = 1000;

    public static IGatewayClient createUnauthedClient(SharedPreferences prefs) throws IOException, XmlResultParseException {
        ensureClientVersion(prefs);

        // Unauthenticated clients carry an empty access token.
        return createGatewayClientInstance(prefs, "");
    }

    /**
     * A failed legacy refresh surfaces as an unchecked RefreshTokenException; tokenVendor is
     * consulted only when OAuth tokens are stored.
     */
    public static IGatewayClient createAuthedClient(SharedPreferences prefs, IOAuthFreshTokenVendor tokenVendor) throws IOException, XmlResultParseException {
        ensureClientVersion(prefs);

        TokenPrefs tokenPrefs = TokenPrefs.Companion.getTokenPrefs(prefs);

        String accessToken;

        if (tokenPrefs instanceof TokenPrefs.Legacy) {
            TokenPrefs.Legacy legacyTokenPrefs = (TokenPrefs.Legacy) tokenPrefs;
            // Reassigned because a refresh returns a new instance that holds the new token pair.
            legacyTokenPrefs = refreshTokensIfNecessary(prefs, legacyTokenPrefs);

            accessToken = legacyTokenPrefs.getAccessToken();
        } else if (tokenPrefs instanceof TokenPrefs.OAuth) {
            accessToken = tokenVendor.getFreshAccessToken();
        } else {
            throw new IllegalStateException("Token prefs is neither legacy nor oauth, which is weird because it's a sealed class in Kotlin (i.e. it's a bad idea to mix Kotlin and Java)");
        }

        return createGatewayClientInstance(prefs, accessToken);
    }

    private static void ensureClientVersion(SharedPreferences prefs) throws IOException, XmlResultParseException {
        // An empty stored version means no probe has succeeded yet; once a version is saved, later
        // calls skip the network probe entirely.
        if (Statics.getPrefsGatewayVersion(prefs).isEmpty()) {
            resolveAndSaveClientVersion(Statics.getPrefsGatewayHost(prefs), Statics.getPrefsGatewayPort(prefs), Statics.getPrefsApiKeyOrDefault(prefs), prefs);
        }
    }

    /**
     * Probes with the given host, port and key rather than the stored ones, and saves only the
     * version string; if probing throws, nothing is written.
     */
    public static void resolveAndSaveClientVersion(String host, int port, String apiKey, SharedPreferences prefs) throws IOException, XmlResultParseException {
        String gatewayVersion = testAndResolveClientVersion(host, port, apiKey);

        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("PREFS_GATEWAY_VERSION", gatewayVersion);
        // apply() writes to disk in the background, but it updates the in-memory prefs at once, so
        // a client built right afterwards already reads the new version.
        edit.apply();
    }

    private static GatewayClient createGatewayClientInstance(SharedPreferences prefs, String accessToken) throws MalformedURLException {
        return new GatewayClient(
                Statics.getPrefsGatewayHost(prefs),
                Statics.getPrefsGatewayPort(prefs),
                true,
                Statics.getPrefsApiKeyOrDefault(prefs),
                accessToken,
                Statics.getPrefsGatewayVersion(prefs));
    }

    private static TokenPrefs.Legacy refreshTokensIfNecessary(SharedPreferences prefs, TokenPrefs.Legacy legacyTokenPrefs) {
        // An empty access token means nobody is logged in; it is returned as is, so no refresh is
        // tried and the client carries an empty token.
        if (legacyTokenPrefs.getAccessToken().isEmpty()) {
            return legacyTokenPrefs;
        }

        // Example: at now = 1,000,000 ms, nowPlusSkew is 1,005,000; an expiry of 1,003,000
        // triggers a refresh, while an expiry of 1,010,000 does not.
        long nowPlusSkew = Calendar.getInstance().getTime().getTime() + TIME_SKEW;
        if (nowPlusSkew > legacyTokenPrefs.getExpiry()) {
            return refreshAccessToken(prefs, legacyTokenPrefs);
        }

        return legacyTokenPrefs;
    }

    private static TokenPrefs.Legacy refreshAccessToken(SharedPreferences prefs, TokenPrefs.Legacy legacyTokenPrefs) {
        try {
            // The refresh request is sent by a client that carries the current, possibly expired,
            // access token.
            IGatewayClient authedClient = createGatewayClientInstance(prefs, legacyTokenPrefs.getAccessToken());

            XmlResultTokenInfo resultTokenInfo = authedClient.refreshToken(legacyTokenPrefs.getRefreshToken());

            if (resultTokenInfo.isError()) {
                // The stored login is cleared before the throw, so the next authed call finds no
                // legacy access token to refresh.
                Statics.resetLogin(prefs);

                throw new RefreshTokenException("Refresh token expired");
            }

            // Example: 3600 seconds gives now + 3,600,000 ms. Casting the factor to long makes the
            // product a long.
            long expiryDate = Calendar.getInstance().getTime().getTime() + (resultTokenInfo.getTokenExpiresInSeconds() * (long) MILLISECONDS_IN_SECOND);

            SharedPreferences.Editor edit = prefs.edit();

            TokenPrefs.Legacy tokenPrefs = new TokenPrefs.Legacy(resultTokenInfo.getAccessToken(), resultTokenInfo.getRefreshToken(), expiryDate);

            PrefsTokensKt.putTokens(edit, tokenPrefs);

            edit.apply();

            return tokenPrefs;
        } catch (Exception ex) {
            throw new RefreshTokenException("Cannot refresh the access token.", ex);
        }
    }

    /**
     * Checks which api version the gateway answers to: the current version is tried first,
     * and the legacy version is used if the gateway does not know the current one.
     */

    private static String testAndResolveClientVersion(String host, int port, String apiKey) throws IOException, XmlResultParseException {
        log.debug("Creating gw client on api version {}...", CLIENT_VERSION);

        IGatewayClient testClient = new GatewayClient(host, port, true, apiKey, CLIENT_VERSION);

        log.debug("Calling gw api method to check connectivity...");
        XmlResult result = testClient.testConnection();
        String usedVersion = CLIENT_VERSION;

        // The legacy fallback runs only for an "Unknown action:" error, and it probes with
        // releaseConfiguration2 instead of testConnection. Any other error goes straight to the
        // check below.
        if (result.isError() && result.getErrorMessage().startsWith("Unknown action:")) {
            log.warn("Failed calling gw client on version {}, fallback to legacy version {}", CLIENT_VERSION, LEGACY_CLIENT_VERSION);
            testClient = new GatewayClient(host, port, true, apiKey, LEGACY_CLIENT_VERSION);

            result = testClient.releaseConfiguration2();
            usedVersion = LEGACY_CLIENT_VERSION;
        }

        // An error from whichever probe ran last becomes an IllegalArgumentException carrying the
        // gateway's message.
        if (result.isError()) {
            throw new IllegalArgumentException(result.getErrorMessage());
        }

        log.debug("Success on version {}!", usedVersion);

        return usedVersion;
    }
}
