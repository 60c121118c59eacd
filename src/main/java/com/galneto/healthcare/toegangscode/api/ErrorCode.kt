/*
 * Groups server error code strings as compile-time constants.
 */
package com.galneto.healthcare.toegangscode.api

object ErrorCode {
    const val CODE_ALREADY_RETRIEVED = "code_already_retrieved"
}
