/*
 * Syncs TrueTime against the configured NTP pool on the IO dispatcher. Returns the synced time, or
 * null if the sync fails.
 */
package com.galneto.healthcare.toegangscode.common

import com.instacart.library.truetime.TrueTime

import java.util.Date
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TrueTimeSyncer {
    suspend fun sync(): Date? = withContext(Dispatchers.IO) {
        try {
            // Waits at most 1,000 ms for the connection to the NTP host.
            TrueTime.build()
                .withLoggingEnabled(true)
                .withConnectionTimeout(1_000)
                .withNtpHost(ToegangscodeConfig.ntpPool)
                .initialize()
            TrueTime.now()
        } catch (e: Throwable) {
            // Ensure coroutine cancellations propagate accordingly:
            if (e is CancellationException) {
                throw e
            }
            // Regard failures as 'no date available'.
            null
        }
    }

    /**
     * True until a sync has initialized TrueTime.
     */
    fun requiresSync() : Boolean {
        return !TrueTime.isInitialized()
    }
}
