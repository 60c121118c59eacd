/*
 * Immutable snapshot of the access-code screen: current code and its timing, greeting, name, and
 * flags for copy and warnings.
 */
package com.galneto.healthcare.toegangscode.fragments

import androidx.annotation.StringRes

internal data class CodeState(
  val code: String,
  val codeGeneratedAt: Long,
  val remainingSeconds: Int,
  @StringRes val greetingPrefix: Int,
  val employeeName: String?,
  val shouldCopyCode: Boolean,
  val showTimeNotCorrectWarning: Boolean,
  val showCodeHasBeenCopied: Boolean,
)
