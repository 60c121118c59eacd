/*
 * Returns the stored code verifier and clears it from the repository afterwards, even when it is
 * null.
 */
package com.galneto.healthcare.milo.auth.helpers

internal class GetAndClearCodeVerifierUseCase(
  private val verificationCodeRepository: VerificationCodeRepository
) {

  operator fun invoke(): String? {
    val codeVerifier = verificationCodeRepository.getCodeVerifier()
    verificationCodeRepository.clearCodeVerifier()
    return codeVerifier
  }

}
