package com.galneto.healthcare.firebaseutil.gms.internal

/**
 * Request code the error dialog reports back to the Activity once resolution finishes.
 */
const val PLAY_SERVICES_RESOLUTION_REQUEST = 9_000
