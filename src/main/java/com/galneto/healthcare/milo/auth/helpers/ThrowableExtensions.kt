/*
 * Logs the receiver at error level through Timber, wrapped in a new Throwable that carries message
 * and has the receiver as its cause.
 */
package com.galneto.healthcare.milo.auth.helpers

import timber.log.Timber

fun Throwable.logThrowable(message: String) =
    Timber.e(Throwable(message = message, cause = this))
