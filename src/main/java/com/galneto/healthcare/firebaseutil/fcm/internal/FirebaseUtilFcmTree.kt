package com.galneto.healthcare.firebaseutil.fcm.internal

import timber.log.Timber

/**
 * The tree that token fetching logs to when debug logging is enabled: it writes to logcat.
 */
internal object FirebaseUtilFcmTree : Timber.DebugTree()
