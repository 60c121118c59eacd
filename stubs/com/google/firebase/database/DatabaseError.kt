// Stand-in for Firebase Realtime Database's DatabaseError (firebase-database is not served).
package com.google.firebase.database

class DatabaseError internal constructor(val code: Int, val message: String) {
    override fun toString() = "DatabaseError: $message"

    companion object {
        const val DISCONNECTED = -4
    }
}
