/*
 * Extension functions on a SharedPreferences editor that write or clear the stored login tokens
 * and their source marker. The caller must still apply or commit the editor.
 */
package com.fendabex.peltevex.util

import android.content.SharedPreferences.Editor
import com.fendabex.peltevex.util.TokenSource.Companion.putTokenSource

/**
 * Legacy tokens store refresh, access and expiry values and mark the source as LEGACY. OAuth only
 * records its source and clears any legacy values.
 */
fun Editor.putTokens(tokenPrefs: TokenPrefs) {
    when (tokenPrefs) {
        is TokenPrefs.Legacy -> {
            putString(
                Statics.PREFS_REFRESH_TOKEN,
                tokenPrefs.refreshToken,
            )
            putString(
                Statics.PREFS_ACCESS_TOKEN,
                tokenPrefs.accessToken,
            )
            putLong(
                Statics.PREFS_TOKEN_EXPIRES_AT,
                tokenPrefs.expiry,
            )
            putTokenSource(TokenSource.LEGACY)
        }

        is TokenPrefs.OAuth -> {
            resetLegacyTokens()
            putTokenSource(TokenSource.OAUTH)
        }
    }
}

/**
 * Clears the source marker and all three legacy token keys.
 */
fun Editor.resetTokens() {
    remove(Statics.PREFS_TOKEN_SOURCE)
    resetLegacyTokens()
}

private fun Editor.resetLegacyTokens() {
    remove(Statics.PREFS_REFRESH_TOKEN)
    remove(Statics.PREFS_ACCESS_TOKEN)
    remove(Statics.PREFS_TOKEN_EXPIRES_AT)
}
