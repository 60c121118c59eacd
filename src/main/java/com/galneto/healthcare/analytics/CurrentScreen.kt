/*
 * Value sent on the current-screen stream, holding the Activity and optional names.
 */
package com.galneto.healthcare.analytics

import android.app.Activity

data class CurrentScreen(val activity: Activity, val screenName: String?, val className: String?)
