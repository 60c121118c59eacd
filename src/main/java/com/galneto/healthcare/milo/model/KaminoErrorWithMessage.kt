/*
 * Gson model of an error body whose params is one object carrying its own optional error and
 * message.
 */
package com.galneto.healthcare.milo.model

import com.google.gson.annotations.SerializedName

data class KaminoErrorWithMessage(
    @SerializedName("error")
    val error: String,

    @SerializedName("message")
    val message: String,

    @SerializedName("params")
    val params: KaminoErrorWithMessageAllOfParams
)
