// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which is not served:
// keeps every logged event and user property in memory, where runs and tests read them
// (FirebaseAnalytics.getInstance(context).loggedEvents / .userProperties).
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {

    /**
     * One logged event: its name and a copy of the parameters it was given.
     */
    data class LoggedEvent(val name: String, val params: Bundle?)

    private val events = mutableListOf<LoggedEvent>()
    private val properties = mutableMapOf<String, String?>()

    /**
     * The events in the order they were logged.
     */
    val loggedEvents: List<LoggedEvent>
        get() = synchronized(events) { events.toList() }

    val userProperties: Map<String, String?>
        get() = synchronized(properties) { properties.toMap() }

    fun logEvent(name: String, params: Bundle?) {
        synchronized(events) { events.add(LoggedEvent(name, params?.let { Bundle(it) })) }
    }

    fun setUserProperty(name: String, value: String?) {
        synchronized(properties) { properties[name] = value }
    }

    /**
     * Forgets what was logged, so that a test starts empty.
     */
    fun clear() {
        synchronized(events) { events.clear() }
        synchronized(properties) { properties.clear() }
    }

    object Event {
        const val SCREEN_VIEW = "screen_view"
        const val SELECT_CONTENT = "select_content"
        const val VIEW_ITEM = "view_item"
    }

    object Param {
        const val SCREEN_NAME = "screen_name"
        const val SCREEN_CLASS = "screen_class"
        const val ITEM_ID = "item_id"
        const val CONTENT_TYPE = "content_type"
    }

    companion object {
        private val shared by lazy { FirebaseAnalytics() }

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = shared
    }
}
