/*
 * Supplies wall-clock milliseconds from System.currentTimeMillis, read anew at each access.
 */
package com.galneto.healthcare.milo.auth.helpers

class SystemCurrentTimeProvider : CurrentTimeProvider {
    override val currentTimeMillis: Long
        get() = System.currentTimeMillis()
}
