/*
 * Token with no expiry, read by MiloAccountStore from the "milo" account.
 */
package com.galneto.healthcare.milo.auth.account

data class DeviceToken(
    override val tokenType: String,
    override val accessToken: String,
) : AuthToken
