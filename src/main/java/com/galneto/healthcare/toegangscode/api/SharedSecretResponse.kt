/*
 * This is the Gson-mapped response of the shared-secret call, and its sharedSecret may be null.
 */
package com.galneto.healthcare.toegangscode.api

import com.google.gson.annotations.SerializedName

data class SharedSecretResponse(
    @SerializedName("secret_set")
    val isSharedSecretSet: Boolean,
    val sharedSecret: String?,
)
