/*
 * Holds one audit record as an immutable value that Moshi converts to and from JSON, using the
 * snake_case key given by each @Json name.
 */
package com.galneto.healthcare.audits.domain

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

/**
 * The generated adapter rejects JSON that lacks any non-null property, while nullable ones such as
 * description, params and parentUuid may be absent.
 */
@JsonClass(generateAdapter = true)
data class Audit(
    @Json(name = "uuid") val uuid: String,
    @Json(name = "title") val title: String,
    @Json(name = "name") val name: String,
    @Json(name = "description") val description: String?,
    @Json(name = "access_token") val accessToken: String,
    @Json(name = "user_interface") val userInterface: String,
    @Json(name = "action") val action: Action,
    @Json(name = "params") val params: Map<String, String>?,
    @Json(name = "references") val references: Map<String, List<Long>>?,
    @Json(name = "internal_references") val internalReferences: Map<String, List<Long>>?,
    @Json(name = "created_at") val createdAt: Date,
    @Json(name = "type") val type: Type,
    @Json(name = "parent_uuid") val parentUuid: String?,
    @Json(name = "system") val system: Boolean
)
