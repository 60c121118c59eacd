package com.galneto.healthcare.audits.utils

/**
 * Allow substituting dates with a custom DateComparator. The default
 * [AndroidDateUtils] uses the Android DateUtils by default
 */
interface DateComparator {
    /**
     * millis is epoch milliseconds; the implementation decides which time zone defines today.
     */
    fun isToday(millis: Long): Boolean
}
