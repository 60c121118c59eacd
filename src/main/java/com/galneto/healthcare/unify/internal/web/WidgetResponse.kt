package com.galneto.healthcare.unify.internal.web

import kotlinx.serialization.Serializable

/**
 * Only ok and data are required when decoding; callbackId and datatype fall back to defaults.
 */
@Serializable
internal data class WidgetResponse(
    val ok: Boolean,
    val callbackId: Int = 0,
    val datatype: String = "", // todo find a better way to identify the data sent
    val data: WidgetData,
)
