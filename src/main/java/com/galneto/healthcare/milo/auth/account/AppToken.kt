/*
 * Access token with an expiry; MiloAccountStore reads a missing or unparsable expiry back as 0.
 */
package com.galneto.healthcare.milo.auth.account

data class AppToken(
    override val tokenType: String,
    override val accessToken: String,
    val expiresAt: Long
) : AuthToken
