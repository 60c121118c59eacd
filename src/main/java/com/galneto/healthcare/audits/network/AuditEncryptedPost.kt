/*
 * Moshi-serialized request item carrying one encrypted audit string and its audit key id.
 */
package com.galneto.healthcare.audits.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class AuditEncryptedPost(@Json(name = "audit_key_id") val auditKeyId: String, @Json(name = "audit") val auditEncrypted: String)
