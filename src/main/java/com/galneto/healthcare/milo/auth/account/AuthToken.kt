/*
 * Common token type and access token fields, shared by AppToken and DeviceToken.
 */
package com.galneto.healthcare.milo.auth.account

interface AuthToken {
    val tokenType: String
    val accessToken: String
}
