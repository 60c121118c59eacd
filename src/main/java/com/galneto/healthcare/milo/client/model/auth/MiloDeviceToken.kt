/*
 * Device access token; its token type and access token cannot be null.
 */
package com.galneto.healthcare.milo.client.model.auth

class MiloDeviceToken(tokenType: String, accessToken: String, employeeId: Long) : AuthToken(tokenType, accessToken, employeeId)
