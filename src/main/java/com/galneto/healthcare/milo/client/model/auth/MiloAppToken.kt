/*
 * App access token whose lifetime in seconds becomes an absolute expiry in MiloAppTokenMapper.
 */
package com.galneto.healthcare.milo.client.model.auth

class MiloAppToken(val expiresIn: Long, tokenType: String?, accessToken: String?, employeeId: Long) : AuthToken(tokenType, accessToken, employeeId)
