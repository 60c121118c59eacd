/*
 * Serializable event with required type and event strings and a nullable json string that has no
 * default.
 */
package com.galneto.healthcare.unify.internal.web

import kotlinx.serialization.Serializable

@Serializable
data class WidgetEvent(
    val type: String,
    val event: String,
    val json: String?
)
