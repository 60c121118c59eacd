package com.galneto.healthcare.milo.auth.helpers

import android.util.Base64

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

import timber.log.Timber

internal class GenerateCodeVerifierChallengeUseCase(
  private val verificationCodeRepository: VerificationCodeRepository
) {

  /**
   * The verifier is stored before the challenge is returned so the later token request can read
   * it. Each call replaces the stored value.
   */
  operator fun invoke(): String {
    val codeVerifier = generateRandomCodeVerifier()
    verificationCodeRepository.saveCodeVerifier(codeVerifier)
    return deriveCodeVerifierChallenge(codeVerifier)
  }

  /**
   * Code verifier
   *
   * PKCE code verifier string is the cryptographically random string that's used to correlate the authorization request
   * to the token request. with the algorithm as follows:
   *
   * Input:
   *     octets = 64 octets
   * Output:
   *     code_verifier = 86 octets
   *
   * The code verifier is a High-entropy cryptographic random STRING using the URL-safe Base64 characters
   * [A-Z] / [a-z] / [0-9] / "-" / "_". The length of the code verifier is 86 octets.
   *
   */
  private fun generateRandomCodeVerifier(): String {
    val bytes = ByteArray(64)
    SecureRandom().nextBytes(bytes)
    // 64 bytes encode to 88 Base64 chars, and dropping the two "=" leaves 86.
    return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
  }

  /**
   * In our Android application, we are using SHA-256 algorithm
   *
   * The code challenge is the string derived from code verifier using the S256 algorithm as follows:
   *
   * code_challenge = BASE64URL-ENCODE(S256(ASCII(code_verifier)))
   *
   * @return code challenge using S256 algorithm, or the plain code verifier if SHA-256 is unavailable.
   */
  private fun deriveCodeVerifierChallenge(codeVerifier: String): String {
    try {
      val messageDigest = MessageDigest.getInstance("SHA-256")
      // The verifier holds only URL-safe ASCII characters, so ISO-8859-1 yields the same bytes as
      // ASCII.
      messageDigest.update(codeVerifier.toByteArray(Charset.forName("ISO_8859_1")))
      val digest = messageDigest.digest()
      // The 32-byte SHA-256 digest encodes to 43 unpadded URL-safe chars.
      return Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    } catch (e: NoSuchAlgorithmException) {
      Timber.w(e, "SHA-256 is not supported on this device! Using plain challenge")
      // Without SHA-256 the challenge equals the verifier itself, which is the plain method.
      return codeVerifier
    } catch (e: UnsupportedEncodingException) {
      val ex = IllegalStateException("ISO-8859-1 encoding not supported", e)
      Timber.e(ex)
      throw ex
    }
  }
}
