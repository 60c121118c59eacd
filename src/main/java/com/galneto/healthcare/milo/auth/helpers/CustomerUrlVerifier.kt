package com.galneto.healthcare.milo.auth.helpers

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class CustomerUrlVerifier {

    /**
     * Verifies that the provided URL is an https URL on the customer domain with exactly one subdomain,
     * at most one path segment and no query.
     *
     * @param url The URL to be validated.
     * @return True if the URL is valid, otherwise false.
     */
    fun isValid(url: String): Boolean {
        // Strings that do not parse as http or https URLs are rejected.
        val httpUrl = url.toHttpUrlOrNull() ?: return false
        return httpUrl.scheme == "https" &&
            httpUrl.host.endsWith(".$STARTMETONS_DOMAIN") &&
            httpUrl.host.split(".").size == 3 &&
            httpUrl.pathSize == 1 &&
            httpUrl.query == null
    }
}
