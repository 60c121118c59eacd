/*
 * Names configuration keys and their defaults. ntpPool is read from the application's config on
 * each access.
 */
package com.galneto.healthcare.toegangscode.common

import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication

object ToegangscodeConfig {
    private const val NTP_POOL = "ntp_pool"
    const val AUDIT_BATCH_SIZE = "audit_batch_size"
    const val REPORT_INTERVAL_SECONDS =  "report_interval_seconds"

    val ntpPool: String
        get() = MiloAuthBaseApplication.instance.config.requireString(NTP_POOL)

    /**
     * Defaults keyed by the names above; the two numeric values are Longs.
     */
    val defaultConfigMap = mapOf(
        NTP_POOL to "time.google.com",
        AUDIT_BATCH_SIZE to 10.toLong(),
        REPORT_INTERVAL_SECONDS to 10.toLong(),
    )
}
