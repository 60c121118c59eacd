/*
 * Runs a bound service that receives messages through a Messenger on the main thread. A message
 * with the matching code tells the application that another app granted access, but only if this
 * app holds credentials. Messages with any other code are ignored.
 */
package com.galneto.healthcare.milo.auth.services

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication
import com.galneto.healthcare.milo.auth.helpers.AuthUtil

const val MSG_ACCESS_GRANTED = 1405040116

internal class AccessGrantedService : Service() {

    private var messenger: Messenger? = null
    override fun onBind(intent: Intent): IBinder? {
        // A new Messenger and handler are made on each bind, and the field keeps only the latest
        // one.
        messenger = Messenger(IncomingHandler())
        return messenger?.binder
    }

    class IncomingHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_ACCESS_GRANTED -> {
                    otherAppGrantedAccess()
                }
            }
        }

        private fun otherAppGrantedAccess() {
            if (AuthUtil().hasCredentials) {
                MiloAuthBaseApplication.instance.otherAppGrantedAccess()
            }
        }
    }
}
