/*
 * Serializable record of an HTTP request (URL, method, headers, body) plus a type tag and numeric
 * callback id.
 */
package com.galneto.healthcare.unify.internal.web

import kotlinx.serialization.Serializable

/**
 * No field has a default, so kotlinx decoding fails when any key is absent.
 */
@Serializable
internal data class WidgetRequest(
    val type: String,
    val callbackId: Int,
    val url: String,
    val body: String,
    val method: HttpMethod,
    val headers: Map<String, String>,
)
