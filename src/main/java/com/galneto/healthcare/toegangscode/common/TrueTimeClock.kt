/*
 * Supplies the TOTP library with the current time step. It uses network-synced TrueTime when that
 * is initialized and the device clock otherwise, and it also reports how far the device clock
 * drifts from TrueTime.
 */
package com.galneto.healthcare.toegangscode.common

import com.instacart.library.truetime.TrueTime

import java.util.GregorianCalendar
import java.util.TimeZone

import kotlin.math.abs

import org.jboss.aerogear.security.otp.api.Clock

import timber.log.Timber

class TrueTimeClock(private val interval: Int = 30): Clock(interval) {
    override fun getCurrentInterval(): Long {
        val calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"))

        if (TrueTime.isInitialized()) {
            runCatching {
                calendar.time = TrueTime.now()
            }.onFailure {
                Timber.e(Throwable("Failed to generate a TOTP using TrueTime, using local device time instead", it))
            }
        }
        // This counts whole steps since the epoch. For example, 1,700,000,015,000 ms with a 30 s
        // interval gives 56,666,667.
        return calendar.timeInMillis / 1000 / interval
    }

    val timeDriftSeconds: Long?
        get() {
            if (!TrueTime.isInitialized()) {
                return null
            }
            return runCatching {
                abs((TrueTime.now().time - System.currentTimeMillis())) / 1000
            }.getOrNull()
        }
}
