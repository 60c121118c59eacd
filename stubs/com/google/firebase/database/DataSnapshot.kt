// Stand-in for Firebase Realtime Database's DataSnapshot (firebase-database is not served): the JSON
// of one path, mapped onto a class by its field names as the JSON keys.
package com.google.firebase.database

import com.google.gson.Gson

class DataSnapshot internal constructor(val key: String?, private val json: String) {
    /**
     * Null when the path holds no value. Keys without a matching field are skipped, and fields
     * without a key keep their initial value.
     */
    fun <T> getValue(valueType: Class<T>): T? = Gson().fromJson(json, valueType)
}
