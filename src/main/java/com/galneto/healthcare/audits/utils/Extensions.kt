/*
 * Converts byte arrays to and from Base64 text with Android's Base64 using DEFAULT flags.
 */
package com.galneto.healthcare.audits.utils

import android.util.Base64

internal fun ByteArray.encodeToBase64String() =
    Base64.encodeToString(this, Base64.DEFAULT)

internal fun String.decodeBase64String() =
    Base64.decode(this, Base64.DEFAULT)
