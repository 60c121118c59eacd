package com.galneto.healthcare.firebaseutil.config

/** Entity to provide way stricter and more reliable value resolution for config entries */
interface ConfigValues {
    /**
     * Returns the explicit value stored in the config entry ([key]) iff it is a Long.
     * Does NOT convert other types to Long!
     *
     * @return null if there is no config entry or it does not contain a Long
     */
    fun getLong(key: String): Long?

    /**
     * Returns the explicit value stored in the config entry ([key]) iff it is a Double.
     * Does NOT convert other types to Double!
     *
     * @return null if there is no config entry or it does not contain a Double
     */
    fun getDouble(key: String): Double?

    /**
     * Returns the explicit value stored in the config entry ([key]) iff it is a String.
     * Does NOT convert other types to String!
     *
     * @return null if there is no config entry or it does not contain a String
     */
    fun getString(key: String): String?

    /**
     * Returns the explicit value stored in the config entry ([key]) iff it is a Boolean.
     * Does NOT convert other types to Boolean!
     *
     * @return null if there is no config entry or it does not contain a Boolean
     */
    fun getBoolean(key: String): Boolean?
}
