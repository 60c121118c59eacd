/*
 * Gson model of an error body whose params is a list of KaminoErrorWithFieldsAllOfParams entries.
 */
package com.galneto.healthcare.milo.model

import com.google.gson.annotations.SerializedName

data class KaminoErrorWithFields(
    @SerializedName("error")
    val error: String,

    @SerializedName("message")
    val message: String,

    @SerializedName("params")
    val params: List<KaminoErrorWithFieldsAllOfParams>
)
