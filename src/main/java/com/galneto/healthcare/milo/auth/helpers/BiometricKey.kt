/*
 * Manages one AES key in the Android Keystore that requires user authentication and is invalidated
 * when a new biometric is enrolled. A shared init step configures the key generator; it is used
 * both to test whether a key can be created and to create it. Status checks and the
 * BiometricPrompt crypto object both load the key under a fixed alias and init an AES/CBC/PKCS7
 * cipher for encryption. Whether that init succeeds decides the reported status.
 */
package com.galneto.healthcare.milo.auth.helpers

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties

import androidx.biometric.BiometricPrompt

import java.security.KeyStore
import java.security.NoSuchAlgorithmException

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey

import timber.log.Timber

internal class BiometricKey {
    enum class KeyStatus {
        // No key yet created
        EMPTY,

        // Key is invalid, probably due to a changed enrolment
        INVALID,

        // Key is valid
        VALID,

        // Other error happened while checking the key status
        ERROR,
    }

    /**
     * Loaded once on first use; load(null) must run before any entry can be read.
     */
    private val keyStore: KeyStore by lazy {
        KeyStore.getInstance(ANDROID_KEY_STORE).apply {
            load(null)
        }
    }

    private val keyGenerator: KeyGenerator by lazy { KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE) }

    /**
     * Generation errors are only logged, and nothing tells the caller that no key was made.
     */
    fun createKey() {
        if (initKeyGenerator()) {
            runCatching {
                keyGenerator.generateKey()
            }.onFailure { error ->
                Timber.e(error)
            }
        }
    }

    fun canBeCreated(): Boolean {
        return initKeyGenerator()
    }

    /**
     * Init failures become false, so canBeCreated can test support without generating a key.
     */
    private fun initKeyGenerator(): Boolean {
        val builder =
            KeyGenParameterSpec.Builder(BIOMETRIC_KEY, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setUserAuthenticationRequired(true)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
        // Enrolling a new biometric makes the key permanently invalid, which getKeyStatus reports
        // as INVALID.
        builder.setInvalidatedByBiometricEnrollment(true)

        return runCatching {
            keyGenerator.init(builder.build())
        }.isSuccess
    }

    /**
     * Any failure yields null rather than an exception, including a missing key, whose null cast
     * to SecretKey throws.
     */
    fun getCipherObject(): BiometricPrompt.CryptoObject? {
        return try {
            val secretKey = keyStore.getKey(BIOMETRIC_KEY, null)
            val cipher =
                setupCipher().apply {
                    init(Cipher.ENCRYPT_MODE, secretKey as SecretKey)
                }
            BiometricPrompt.CryptoObject(cipher)
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * A missing algorithm or padding becomes an unchecked RuntimeException; other exceptions pass
     * through unchanged.
     */
    private fun setupCipher(): Cipher {
        try {
            return Cipher.getInstance("${KeyProperties.KEY_ALGORITHM_AES}/${KeyProperties.BLOCK_MODE_CBC}/${KeyProperties.ENCRYPTION_PADDING_PKCS7}")
        } catch (e: Exception) {
            when (e) {
                is NoSuchAlgorithmException, is NoSuchPaddingException -> throw RuntimeException("Failed to get an instance of Cipher", e)
                else -> throw e
            }
        }
    }

    /**
     * No entry under the alias gives EMPTY. A cipher init that throws
     * KeyPermanentlyInvalidatedException gives INVALID. Any other failure, including those from
     * setupCipher, gives ERROR.
     */
    fun getKeyStatus(): KeyStatus =
        try {
            keyStore.getKey(BIOMETRIC_KEY, null)?.let { key ->
                setupCipher().apply {
                    init(Cipher.ENCRYPT_MODE, key as SecretKey)
                }
                KeyStatus.VALID
            } ?: KeyStatus.EMPTY
        } catch (e: Exception) {
            when (e) {
                is KeyPermanentlyInvalidatedException -> KeyStatus.INVALID
                else -> KeyStatus.ERROR
            }
        }

    fun isKeyValid(): Boolean = getKeyStatus() == KeyStatus.VALID

    companion object {
        private const val ANDROID_KEY_STORE = "AndroidKeyStore"
        private const val BIOMETRIC_KEY = "BiometricKey"
    }
}
