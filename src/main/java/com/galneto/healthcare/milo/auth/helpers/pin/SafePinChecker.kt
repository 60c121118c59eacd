package com.galneto.healthcare.milo.auth.helpers.pin

import com.galneto.healthcare.milo.auth.BuildConfig

/**
 * Tells PINs that are easy to guess from the rest: one digit repeated ("1111") or a straight run
 * up or down ("1234", "9876"). Every PIN counts as safe when BuildConfig.CHECK_FOR_SAFE_PIN is off.
 */
object SafePinChecker {

    fun isSafe(pin: String): Boolean {
        if (!BuildConfig.CHECK_FOR_SAFE_PIN || pin.length < 2) return true

        val steps = pin.zipWithNext { a, b -> b - a }.toSet()
        val repeated = steps == setOf(0)
        val run = steps == setOf(1) || steps == setOf(-1)
        return !(repeated || run)
    }
}
