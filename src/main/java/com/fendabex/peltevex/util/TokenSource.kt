/*
 * Maps the two token sources to the integers saved under one preference key, with extension
 * functions that write and read that key.
 */
package com.fendabex.peltevex.util

import android.content.SharedPreferences

enum class TokenSource(val prefsRepresentation: Int) {
  LEGACY(0),
  OAUTH(1);

  companion object {
    fun SharedPreferences.Editor.putTokenSource(tokenSource: TokenSource) {
      putInt(Statics.PREFS_TOKEN_SOURCE, tokenSource.prefsRepresentation)
    }

    /**
     * An absent key reads as LEGACY, and any unknown integer throws.
     */
    fun SharedPreferences.getTokenSource() =
      when (val i = getInt(Statics.PREFS_TOKEN_SOURCE, LEGACY.prefsRepresentation)) {
        LEGACY.prefsRepresentation -> LEGACY
        OAUTH.prefsRepresentation -> OAUTH
        else -> throw IllegalStateException("Token source $i is not a valid token source.")
      }
  }
}
