// Stand-in for Firebase Storage (com.google.firebase:firebase-storage), which is not served: files
// come from the stub server at the system property firebase.stub.url (GET <url>/firebase/storage/<path>).
package com.google.firebase.storage

class FirebaseStorage private constructor() {
    val reference: StorageReference
        get() = StorageReference("")

    companion object {
        private val sharedInstance = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage = sharedInstance
    }
}
