package com.galneto.healthcare.audits

import com.galneto.healthcare.audits.network.UploaderWorker

/**
 * Config for Audits
 *
 * @param uploadEnabled Whether report to backend is enabled
 * @param baseUrl The base Url for the back end if upload is enabled
 * @param userInterface User interface name that will be send to back end if upload is enabled
 * @param batchSize Amount of audits to be uploaded in one batch to backend if upload is enabled
 * @param reportIntervalInSeconds The time interval we require audits and send them to backend. Requires uploadEnabled = true
 * @param loggingEnabled Logging enabled
 */
data class Config @JvmOverloads constructor(
    val userInterface: String? = null,
    val baseUrl: String? = null,
    val batchSize: Int = UploaderWorker.DEFAULT_BATCH_SIZE,
    val reportIntervalInSeconds: Int = UploaderWorker.DEFAULT_TIME_INTERVAL,
    val uploadEnabled: Boolean = true,
    val loggingEnabled: Boolean = false
)
