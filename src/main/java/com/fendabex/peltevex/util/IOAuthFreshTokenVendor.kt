/*
 * Declares a single source that callers ask for an access token string.
 */
package com.fendabex.peltevex.util

interface IOAuthFreshTokenVendor {
    fun getFreshAccessToken(): String
}
