/*
 * Names audit kinds; JSON uses "CommandAudit" and "DataAudit", not constant names.
 */
package com.galneto.healthcare.audits.domain

import com.squareup.moshi.Json

enum class Type {
    @Json(name = "CommandAudit") COMMAND_AUDIT,
    @Json(name = "DataAudit") DATA_AUDIT
}
