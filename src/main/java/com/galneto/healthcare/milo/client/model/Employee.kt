/*
 * Holds an employee record whose Gson field names map to snake_case JSON keys, and picks a usable
 * first name from either the structured or the free-form name.
 */
package com.galneto.healthcare.milo.client.model

import com.google.gson.annotations.SerializedName
import org.joda.time.LocalDate

data class Employee(
        val name: String?,
        val nameFields: NameFields,
        @SerializedName("external_id") val externalId: Long,
        @SerializedName("date_of_birth") val dateOfBirth: LocalDate?,
        @SerializedName("photo_url") val photoUrl: String?,
        @SerializedName("user_uuid") val userUUID: String?,
        @SerializedName("customer_code") val customerCode: String?,
) {
    fun getNonEmptyFirstNameOrNull(): String? {
        // Uses nameFields.firstName if it is non-empty; otherwise splits name on whitespace, so "
        // Ann Lee" gives "Ann"; returns null when neither yields text.
        return nameFields.firstName?.takeIf { it.isNotEmpty() } ?: name?.split("\\s+".toRegex())?.firstOrNull { it.isNotEmpty() }
    }
}
