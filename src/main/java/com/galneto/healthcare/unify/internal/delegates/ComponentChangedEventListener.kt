/*
 * Turns widget events into a callback: a componentChanged event with a JSON body is decoded into a
 * VueComponent and handed to onComponentChanged. Every event, matching or not, then goes on to
 * DefaultDelegate to be logged.
 */
package com.galneto.healthcare.unify.internal.delegates

import com.galneto.healthcare.unify.internal.web.VueComponent
import com.galneto.healthcare.unify.internal.web.WidgetEvent

import kotlinx.parcelize.Parcelize
import kotlinx.serialization.json.Json

@Parcelize
class ComponentChangedEventListener(private val onComponentChanged: (component: VueComponent) -> Unit) : ParcelableUnifyWidgetDelegate() {
    override fun handleEvent(request: WidgetEvent) {
        if (request.type == "EVENT_HANDLER" && request.event == "componentChanged" && request.json != null) {
            // Decoding errors are not caught here, so malformed JSON throws before the callback
            // and the default handling run.
            val component = Json.decodeFromString(VueComponent.serializer(), request.json)
            onComponentChanged(component)
        }
        DefaultDelegate.handleEvent(request)
    }

    override fun shouldOverrideUrlLoad(): Boolean = DefaultDelegate.shouldOverrideUrlLoad()
    override fun logMessage(message: String) = DefaultDelegate.logMessage(message)
}
