// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which is not served:
// fetchAndActivate GETs a JSON object of key -> string value from the stub server at the system
// property firebase.stub.url (<url>/firebase/remoteconfig) and activates it; values read through
// get carry their source (remote for activated values, static otherwise).
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firebaseStubUrl
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

class FirebaseRemoteConfig private constructor() {

    private val executor = Executors.newSingleThreadExecutor { Thread(it, "remote-config").apply { isDaemon = true } }

    @Volatile
    private var activated: Map<String, String> = emptyMap()

    /**
     * The settings last given; kept, while every fetch goes to the server.
     */
    @Volatile
    var configSettings: FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings.Builder().build()
        private set

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        configSettings = settings
        return Tasks.forResult(null)
    }

    /**
     * Fetches the values on a background thread and activates them. The task's result is true when
     * the activated values changed.
     */
    fun fetchAndActivate(): Task<Boolean> {
        val completion = TaskCompletionSource<Boolean>()
        executor.execute {
            try {
                val fetched = fetch()
                val changed = fetched != activated
                activated = fetched
                completion.setResult(changed)
            } catch (e: Exception) {
                completion.setException(e)
            }
        }
        return completion.task
    }

    fun getValue(key: String): FirebaseRemoteConfigValue =
        activated[key]?.let { FirebaseRemoteConfigValue(it, VALUE_SOURCE_REMOTE) }
            ?: FirebaseRemoteConfigValue("", VALUE_SOURCE_STATIC)

    fun getAll(): Map<String, FirebaseRemoteConfigValue> =
        activated.mapValues { FirebaseRemoteConfigValue(it.value, VALUE_SOURCE_REMOTE) }

    private fun fetch(): Map<String, String> {
        val connection = URL("$firebaseStubUrl/firebase/remoteconfig").openConnection() as HttpURLConnection
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("Remote config fetch failed with HTTP ${connection.responseCode}")
            }
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            return json.keys().asSequence().associateWith { json.get(it).toString() }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val VALUE_SOURCE_STATIC = 0
        const val VALUE_SOURCE_DEFAULT = 1
        const val VALUE_SOURCE_REMOTE = 2

        private val shared by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = shared
    }
}
