/*
 * True only when weak-class biometric authentication currently reports success.
 */
@file:JvmName("BiometricUtil")

package com.galneto.healthcare.milo.auth.helpers

import androidx.biometric.BiometricManager

internal fun BiometricManager.canBeUsed() =
    canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
