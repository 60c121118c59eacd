/*
 * Implements DateComparator by passing the today check to Android's DateUtils.
 */
package com.galneto.healthcare.audits.utils

import android.text.format.DateUtils

object AndroidDateUtils : DateComparator {
    override fun isToday(millis: Long) = DateUtils.isToday(millis)
}
