/*
 * Gson model holding a matrixId, which is null when the field is absent.
 */
package com.galneto.healthcare.milo.model

import com.google.gson.annotations.SerializedName

data class KaminoMatrixUser(
    @SerializedName("matrixId")
    val matrixId: String? = null
)
