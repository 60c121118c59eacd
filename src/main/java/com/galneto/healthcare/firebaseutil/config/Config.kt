package com.galneto.healthcare.firebaseutil.config

/**
 * Can be used to instantiate a preferred runtime configurable 'Config' object.
 * Config values can be requested via literal keys (for provided default values).
 *
 * @param configValues A preferred way to get runtime config values
 * @param defaultConfigMap Provides a way to utilize a default value if none was received from the config values
 */
class Config(
    private val configValues: ConfigValues? = null,
    defaultConfigMap: Map<String, Any> = emptyMap(),
) {
    /**
     * Validated once at construction, so a default of an unsupported type fails immediately.
     */
    private val defaultConfigMap: Map<String, Any> = defaultConfigMap.requireValid()

    fun getLong(key: String): Long? = configValues?.getLong(key).orDefault(key)
    fun getString(key: String): String? = configValues?.getString(key).orDefault(key)
    fun getDouble(key: String): Double? = configValues?.getDouble(key).orDefault(key)
    fun getBoolean(key: String): Boolean? = configValues?.getBoolean(key).orDefault(key)

    /**
     * The require variants throw NoSuchElementException when neither source holds a value of the
     * requested type.
     */
    fun requireLong(key: String): Long = getLong(key).require(key)
    fun requireDouble(key: String): Double = getDouble(key).require(key)
    fun requireString(key: String): String = getString(key).require(key)
    fun requireBoolean(key: String): Boolean = getBoolean(key).require(key)

    /**
     * The config value wins. A default of another type gives null, not a cast error; for example,
     * a default of 5L read through getDouble returns null.
     */
    private inline fun <reified T> T?.orDefault(key: String): T? = this ?: defaultConfigMap[key] as? T
    private fun <T> T?.require(key: String): T =
        this ?: throw NoSuchElementException("Key $key is missing in the config.")
}
