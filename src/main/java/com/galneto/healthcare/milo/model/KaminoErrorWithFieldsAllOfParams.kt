/*
 * One params entry; each property is nullable with a null default, so a missing resource, field or
 * code reads as null.
 */
package com.galneto.healthcare.milo.model

import com.google.gson.annotations.SerializedName

data class KaminoErrorWithFieldsAllOfParams(
    @SerializedName("resource")
    val resource: String? = null,

    @SerializedName("field")
    val field: String? = null,

    @SerializedName("code")
    val code: String? = null
)
