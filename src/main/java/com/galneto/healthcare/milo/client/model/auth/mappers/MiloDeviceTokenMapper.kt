/*
 * Copies the token type and access token from a Milo device token into a DeviceToken; the employee
 * id is not carried over.
 */
package com.galneto.healthcare.milo.client.model.auth.mappers

import com.galneto.healthcare.milo.auth.account.DeviceToken
import com.galneto.healthcare.milo.client.model.auth.MiloDeviceToken

internal object MiloDeviceTokenMapper {
    fun toDeviceToken(miloDeviceToken: MiloDeviceToken): DeviceToken {
        return DeviceToken(
            tokenType = miloDeviceToken.tokenType,
            accessToken = miloDeviceToken.accessToken
        )
    }

}
