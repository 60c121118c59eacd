// Stand-in for Firebase Realtime Database's DatabaseReference (firebase-database is not served):
// each added listener gets the value of the path read once from the stub server, on the main looper.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.firebase.firebaseStubUrl
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import kotlin.concurrent.thread

class DatabaseReference internal constructor(private val path: String) {
    private val listeners = Collections.synchronizedSet(mutableSetOf<ValueEventListener>())
    private val mainHandler = Handler(Looper.getMainLooper())

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        listeners.add(listener)
        thread(name = "firebase-database-$path") {
            val result = runCatching { read() }
            mainHandler.post {
                // A listener removed in the meantime hears nothing.
                if (listener in listeners) {
                    // A failed or non-200 read reaches onCancelled with DISCONNECTED. Firebase
                    // instead keeps a listener waiting while offline and cancels it only when the
                    // server refuses it, such as by a rules denial.
                    result.fold(
                        { listener.onDataChange(DataSnapshot(path.substringAfterLast('/'), it)) },
                        { listener.onCancelled(DatabaseError(DatabaseError.DISCONNECTED, it.toString())) },
                    )
                }
            }
        }
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        listeners.remove(listener)
    }

    private fun read(): String {
        val connection = URL("$firebaseStubUrl/firebase/database/$path.json").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                error("HTTP ${connection.responseCode} for $path")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val TIMEOUT_MILLIS = 10_000
    }
}
