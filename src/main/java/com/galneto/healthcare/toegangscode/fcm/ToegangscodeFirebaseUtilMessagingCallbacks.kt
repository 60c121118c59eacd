/*
 * Routes incoming push messages by the value of their "type" data entry. An open-app message may
 * post a notification, a totp-accepted message dismisses it, and any other value is logged at info
 * level. The application and its analytics are read from the application singleton the first time
 * they are used, not when this object is created. A notification needs the process to be out of
 * the foreground and stored credentials to be present.
 */
package com.galneto.healthcare.toegangscode.fcm

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.messaging.RemoteMessage
import com.galneto.healthcare.firebaseutil.fcm.FirebaseUtilMessagingCallbacks
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import com.galneto.healthcare.toegangscode.ToegangscodeApplication
import com.galneto.healthcare.toegangscode.analytics.ToegangscodeAnalytics
import com.galneto.healthcare.toegangscode.common.OpenAppNotification
import com.galneto.healthcare.util.exhaustive
import timber.log.Timber

object ToegangscodeFirebaseUtilMessagingCallbacks : FirebaseUtilMessagingCallbacks {

    private const val TYPE = "type"

    private const val EVENT_OPEN_APP = "open_app"
    private const val EVENT_TOTP_ACCEPTED = "totp_accepted"

    private val app: ToegangscodeApplication by lazy { ToegangscodeApplication.instance }
    private val analytics: ToegangscodeAnalytics by lazy { ToegangscodeApplication.instance.analytics }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // A message with no "type" key gives null here and takes the else branch, the same as an
        // unrecognised value.
        when (message.data[TYPE]) {
            EVENT_OPEN_APP -> showNotification()
            EVENT_TOTP_ACCEPTED -> dismissNotification()
            else -> Timber.i(IllegalStateException("RemoteMessage data does not contain required key: $TYPE"))
        }.exhaustive
    }

    private fun showNotification() {
        // Both checks must pass before anything is posted. The analytics event is logged only when
        // show returns true.
        if (!isAppInForeground() && AuthUtil().hasCredentials) {
            val shown = OpenAppNotification.show(app)
            if (shown) {
                analytics.logCodeNotification()
            }
        }
    }

    private fun dismissNotification() {
        OpenAppNotification.dismiss(app)
    }

    private fun isAppInForeground(): Boolean {
        // The process counts as foreground when its lifecycle is STARTED or RESUMED.
        return ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }
}
