/*
 * Named analytics event and its key-value payload, as emitted by logEvent.
 */
package com.galneto.healthcare.analytics

data class Event(val name: String, val values: Map<String, Any>)
