// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database), which is not served:
// reads the JSON of a path from the stub server at the system property firebase.stub.url
// (GET <url>/firebase/database/<path>.json).
package com.google.firebase.database

class FirebaseDatabase private constructor() {
    /**
     * The stand-in keeps no disk cache, so this changes nothing.
     */
    fun setPersistenceEnabled(isEnabled: Boolean) {
    }

    fun getReference(path: String): DatabaseReference = DatabaseReference(path.trim('/'))

    companion object {
        private val sharedInstance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = sharedInstance
    }
}
