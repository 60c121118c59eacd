/*
 * Moshi-serialised list of encryption method names, with a preset that holds a single JWE method
 * name.
 */
package com.galneto.healthcare.audits.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SupportedEncryption(
    @Json(name = "supported_encryption_methods") val encryptionMethods: List<String>
) {
    companion object {
        val JWE_METHOD = SupportedEncryption(listOf("JWE-RSA-2048-PKCS1"))
    }
}
