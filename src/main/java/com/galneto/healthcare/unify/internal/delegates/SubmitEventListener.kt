/*
 * Calls onSubmit when the widget reports a feedbackSent event, then passes every event to
 * DefaultDelegate so it is still logged. URL-override and log decisions also come from
 * DefaultDelegate.
 */
package com.galneto.healthcare.unify.internal.delegates

import com.galneto.healthcare.unify.internal.web.WidgetEvent

import kotlinx.parcelize.Parcelize

@Parcelize
class SubmitEventListener(private val onSubmit: () -> Unit) : ParcelableUnifyWidgetDelegate() {
    override fun handleEvent(request: WidgetEvent) {
        if (request.type == "EVENT_HANDLER" && request.event == "feedbackSent") {
            onSubmit()
        }
        DefaultDelegate.handleEvent(request)
    }

    override fun shouldOverrideUrlLoad(): Boolean = DefaultDelegate.shouldOverrideUrlLoad()
    override fun logMessage(message: String) = DefaultDelegate.logMessage(message)
}
