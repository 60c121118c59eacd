/*
 * Formats an auth token as an Authorization header value, for example "Bearer abc".
 */
package com.galneto.healthcare.milo.auth.helpers

import com.galneto.healthcare.milo.auth.account.AuthToken

internal fun AuthToken.authorizationHeaderString(): String {
    return "$tokenType $accessToken"
}
