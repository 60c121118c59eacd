/*
 * Supplies the current time in milliseconds through an interface, so implementations can vary.
 */
package com.galneto.healthcare.milo.auth.helpers

interface CurrentTimeProvider {
    val currentTimeMillis: Long
}
