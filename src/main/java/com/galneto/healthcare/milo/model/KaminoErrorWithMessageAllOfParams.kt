/*
 * Nested params of KaminoErrorWithMessage and GetMatrixId403Response; both strings are nullable
 * and default to null.
 */
package com.galneto.healthcare.milo.model

import com.google.gson.annotations.SerializedName

data class KaminoErrorWithMessageAllOfParams(
    @SerializedName("error")
    val error: String? = null,

    @SerializedName("message")
    val message: String? = null
)
