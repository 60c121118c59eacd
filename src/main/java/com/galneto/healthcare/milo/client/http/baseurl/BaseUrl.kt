/*
 * Wraps a URL string and classifies environments: a production flavor may be staging, while
 * development never is.
 */
package com.galneto.healthcare.milo.client.http.baseurl

data class BaseUrl(val urlString: String) {

    sealed class Flavor {

        abstract val environmentType: String
        abstract val isStaging: Boolean

        data class Production(override val isStaging: Boolean): Flavor() {
            /**
             * Production(true) reports "staging" and Production(false) reports "production".
             */
            override val environmentType: String = if (isStaging) "staging" else "production"
        }

        data object Development: Flavor() {
            override val isStaging: Boolean = false
            override val environmentType: String = "development"
        }

    }
}
