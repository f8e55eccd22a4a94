/*
 * Reads the stored token state from SharedPreferences as one of two shapes, chosen by the stored
 * TokenSource: Legacy with the saved tokens and expiry, or the data-less OAuth marker.
 */
package com.fendabex.peltevex.util

import android.content.SharedPreferences
import com.fendabex.peltevex.util.TokenSource.Companion.getTokenSource

sealed interface TokenPrefs {
  data class Legacy(val accessToken: String, val refreshToken: String, val expiry: Long) : TokenPrefs
  object OAuth : TokenPrefs

  companion object {
    fun SharedPreferences.getTokenPrefs() = when (val tokenSource = getTokenSource()) {
      TokenSource.LEGACY -> {
        // Missing keys yield empty strings and an expiry of 0.
        val accessToken = getString(Statics.PREFS_ACCESS_TOKEN, "")!!
        val refreshToken = getString(Statics.PREFS_REFRESH_TOKEN, "")!!
        val expiry = getLong(Statics.PREFS_TOKEN_EXPIRES_AT, 0L)
        Legacy(accessToken, refreshToken, expiry)
      }
      TokenSource.OAUTH -> {
        OAuth
      }
    }
  }
}
