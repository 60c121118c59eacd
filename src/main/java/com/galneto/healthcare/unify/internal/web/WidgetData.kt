/*
 * Serializable status and optional body; fields missing on decode default to 0 and empty text.
 */
package com.galneto.healthcare.unify.internal.web

import kotlinx.serialization.Serializable

@Serializable
internal data class WidgetData(
    val status: Int = 0,
    val body: String? = ""
)
