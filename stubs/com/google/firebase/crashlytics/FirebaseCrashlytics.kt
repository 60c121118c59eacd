// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which is not served:
// keeps the logged messages and recorded exceptions in memory, where runs and tests read them
// (FirebaseCrashlytics.getInstance().logs / .recordedExceptions).
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {

    private val messages = mutableListOf<String>()
    private val exceptions = mutableListOf<Throwable>()

    val logs: List<String>
        get() = synchronized(messages) { messages.toList() }

    val recordedExceptions: List<Throwable>
        get() = synchronized(exceptions) { exceptions.toList() }

    fun log(message: String) {
        synchronized(messages) { messages.add(message) }
    }

    fun recordException(throwable: Throwable) {
        synchronized(exceptions) { exceptions.add(throwable) }
    }

    /**
     * Forgets what was kept, so that a test starts empty.
     */
    fun clear() {
        synchronized(messages) { messages.clear() }
        synchronized(exceptions) { exceptions.clear() }
    }

    companion object {
        private val shared by lazy { FirebaseCrashlytics() }

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = shared
    }
}
