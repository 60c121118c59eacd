/*
 * Serializable Vue component record holding a name, a path and a meta value.
 */
package com.galneto.healthcare.unify.internal.web

import kotlinx.serialization.Serializable

@Serializable
data class VueComponent(
    val name: String,
    val path: String,
    val meta: Meta,
)
