/*
 * Gson model of an error body with only error and message strings.
 */
package com.galneto.healthcare.milo.model

import com.google.gson.annotations.SerializedName

data class KaminoError(
    @SerializedName("error")
    val error: String,

    @SerializedName("message")
    val message: String
)
