// Stand-in for Firebase Storage's StorageException (firebase-storage is not served).
package com.google.firebase.storage

class StorageException internal constructor(message: String) : Exception(message)
