package com.galneto.healthcare.audits.utils

import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter

import java.util.Date

/**
 * Provides the moshi configuration used for audits.
 */
object AuditsMoshiConfig {
    /**
     * Singleton instance of [Moshi] with all the required date formatters registered.
     * Register all required date formatters here
     */
    val moshi: Moshi = Moshi.Builder()
        .add(Date::class.java, Rfc3339DateJsonAdapter().nonNull())
        .build()
}
