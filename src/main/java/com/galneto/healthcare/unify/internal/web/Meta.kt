/*
 * Serializable navigation state in which only canGoBack is required, while the other fields
 * default to null.
 */
package com.galneto.healthcare.unify.internal.web

import kotlinx.serialization.Serializable

@Serializable
data class Meta(
    val canGoBack: Boolean,
    val hideNavbar: Boolean? = null,
    val breadcrumb: String? = null,
)
