/*
 * Gson model of an error body with error, message and one nested params object, shaped like
 * KaminoErrorWithMessage.
 */
package com.galneto.healthcare.milo.model

import com.google.gson.annotations.SerializedName

data class GetMatrixId403Response(
    @SerializedName("error")
    val error: String,

    @SerializedName("message")
    val message: String,

    @SerializedName("params")
    val params: KaminoErrorWithMessageAllOfParams
)
