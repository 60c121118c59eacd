/*
 * Contract for handling widget events, deciding URL overrides and logging; it extends Parcelable
 * so delegates can be parcelled.
 */
package com.galneto.healthcare.unify.internal.delegates

import android.os.Parcelable

import com.galneto.healthcare.unify.internal.web.WidgetEvent

sealed interface UnifyWidgetDelegate : Parcelable {
    fun handleEvent(request: WidgetEvent)
    fun shouldOverrideUrlLoad(): Boolean
    fun logMessage(message: String)
}
