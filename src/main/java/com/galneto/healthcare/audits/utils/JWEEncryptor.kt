/*
 * Encrypts strings into compact JWE tokens for an RSA public key given as PEM text. The
 * constructor parses the key once. Each encrypt call then builds a fresh header and encrypter
 * around that key, encrypts with RSA-OAEP key wrapping and AES-128-GCM content encryption, and
 * serializes the result.
 */
package com.galneto.healthcare.audits.utils

import android.util.Base64

import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JOSEException
import com.nimbusds.jose.JWEAlgorithm
import com.nimbusds.jose.JWEHeader
import com.nimbusds.jose.JWEObject
import com.nimbusds.jose.Payload
import com.nimbusds.jose.crypto.RSAEncrypter

import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec

class JWEEncryptor(publicKey: String) {
    private val pubKey: RSAPublicKey

    init {
        val keyFactory = KeyFactory.getInstance("RSA")
        // The marker text at the start and end is removed once whitespace around the PEM text,
        // such as its closing newline, is trimmed.
        val publicKeyContent = publicKey
            .trim()
            .removePrefix("-----BEGIN PUBLIC KEY-----")
            .removeSuffix("-----END PUBLIC KEY-----")

        // The remaining Base64 body must decode to an X.509 SubjectPublicKeyInfo encoding,
        // otherwise key generation throws during construction.
        val keySpec = X509EncodedKeySpec(Base64.decode(publicKeyContent, Base64.DEFAULT))

        pubKey = keyFactory.generatePublic(keySpec) as RSAPublicKey
    }

    @Throws(JOSEException::class)
    fun encrypt(message: String): String {
        val header = JWEHeader(JWEAlgorithm.RSA_OAEP, EncryptionMethod.A128GCM)
        val jwe = JWEObject(header, Payload(message))
        val encrypter = RSAEncrypter(pubKey)
        jwe.encrypt(encrypter)
        return jwe.serialize()
    }
}
