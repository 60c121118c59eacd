/*
 * Fallback delegate: it logs each event through Timber and always answers true for URL overrides,
 * and the listener delegates forward to it.
 */
package com.galneto.healthcare.unify.internal.delegates

import com.galneto.healthcare.unify.internal.web.WidgetEvent

import kotlinx.parcelize.Parcelize

import timber.log.Timber

@Parcelize
internal object DefaultDelegate : ParcelableUnifyWidgetDelegate() {
    override fun handleEvent(request: WidgetEvent) = logMessage("handleEvent(${request})")
    override fun shouldOverrideUrlLoad(): Boolean = true
    override fun logMessage(message: String) = Timber.d(message)
}
