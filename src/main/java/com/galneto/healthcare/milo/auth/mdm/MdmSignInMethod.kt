package com.galneto.healthcare.milo.auth.mdm

/**
 * Defines whether a user should sign in within the app or through an external browser.
 */
enum class MdmSignInMethod {
    InApp {
        override val value = "in-app"
    },
    ExternalBrowser {
        override val value = "external-browser"
    };

    abstract val value: String

    fun serialize() = value

    companion object {
        /**
         * Null or unknown values give null instead of throwing.
         */
        fun deserialize(value: String?) = entries
            .firstOrNull { it.value == value }
    }
}
