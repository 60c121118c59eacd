package com.galneto.healthcare.firebaseutil.fcm

import com.google.firebase.messaging.RemoteMessage

/**
 * Every method has an empty default, so implementers override only the events they need.
 */
interface FirebaseUtilMessagingCallbacks {
    /**
     * Called when there is a new FCM token
     */
    fun onNewToken(token: String) {}

    /**
     * Called when a push message was received
     */
    fun onMessageReceived(message: RemoteMessage) {}

    /**
     * Called when a message was sent
     */
    fun onMessageSent(msgId: String) {}

    /**
     * Called when it wasn't possible to send a message
     */
    fun onSendError(msgId: String, exception: Exception) {}

    /**
     * Called when FCM could not deliver messages to the device
     */
    fun onDeletedMessages() {}

}
