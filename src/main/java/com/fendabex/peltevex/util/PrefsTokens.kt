package com.fendabex.peltevex.util

import android.content.SharedPreferences.Editor
import com.fendabex.peltevex.util.TokenSource.Companion.putTokenSource

fun Editor.putTokens(tokenPrefs: TokenPrefs) {
    when (tokenPrefs) {
        is TokenPrefs.Legacy -> {
            putString(
                "PREFS_REFRESH_TOKEN",
                tokenPrefs.refreshToken,
            )
            putString(
                "PREFS_ACCESS_TOKEN",
                tokenPrefs.accessToken,
            )
            putLong(
                "PREFS_TOKEN_EXPIRES_AT",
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

fun Editor.resetTokens() {
    remove("PREFS_TOKEN_SOURCE")
    resetLegacyTokens()
}

private fun Editor.resetLegacyTokens() {
    remove("PREFS_REFRESH_TOKEN")
    remove("PREFS_ACCESS_TOKEN")
    remove("PREFS_TOKEN_EXPIRES_AT")
}
