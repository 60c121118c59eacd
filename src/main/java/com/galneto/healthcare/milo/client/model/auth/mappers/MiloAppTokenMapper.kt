/*
 * Turns a Milo app token into an AppToken with an absolute expiry time.
 */
package com.galneto.healthcare.milo.client.model.auth.mappers

import com.galneto.healthcare.milo.auth.account.AppToken
import com.galneto.healthcare.milo.auth.helpers.CurrentTimeProvider
import com.galneto.healthcare.milo.auth.helpers.SystemCurrentTimeProvider
import com.galneto.healthcare.milo.client.model.auth.MiloAppToken

/**
 * The time source can be injected, so expiry can be computed against a fixed clock.
 */
internal class MiloAppTokenMapper(private val timeProvider: CurrentTimeProvider = SystemCurrentTimeProvider()) {

    fun toAppToken(miloAppToken: MiloAppToken): AppToken {
        // expiresAt is the provider's current time plus expiresIn times 1000, so now 1,000,000
        // with expiresIn 3600 gives 4,600,000; employeeId is not carried over.
        return AppToken(
            tokenType = miloAppToken.tokenType,
            accessToken = miloAppToken.accessToken,
            expiresAt = timeProvider.currentTimeMillis + miloAppToken.expiresIn * 1000
        )
    }

}
