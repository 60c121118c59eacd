package com.galneto.healthcare.milo.auth.helpers

import java.util.Locale

/**
 * Resolves subdomain Strings of a hostname.
 */
internal class SubdomainUtil {

    fun resolveSubdomain(serverName: String?): String? {
        if (serverName == null) {
            return null
        }

        // IPv4 and IPv6 literals have no subdomain, so they return null.
        if (Regex("^(\\d{1,3}\\.){3}\\d{1,3}$").matches(serverName) ||
            Regex("^([a-f\\d]{0,4}:)+[a-f\\d]{0,4}$").matches(serverName)
        ) {
            return null
        }
        val serverNameParts = serverName.split(".").toList()
        // With two or fewer parts the whole name is returned lowercased, e.g. "Example.com" gives
        // "example.com".
        if (serverNameParts.size <= 2) {
            return joinUrl(serverNameParts)
        }
        // if serverName has more than 2 parts, then we should return whatever we can take before domain and tld part
        val subdomainPart = serverNameParts.subList(0, serverNameParts.size - 2).joinToString(".")
        // Lowercased first, so "Test-Milo-DEVELOPMENT.example.com" gives "test-milo".
        return removeStageSuffixes(subdomainPart.lowercase(Locale.ROOT))
    }

    private fun joinUrl(parts: List<String>): String {
        return parts.joinToString(".").lowercase(Locale.ROOT)
    }

    /**
     * Removes any staging or development suffixes from the subdomain part of a url. (e.g. "test-milo-development")
     */
    private fun removeStageSuffixes(subdomainWithStage: String): String {
        for (suffix in STAGE_SUFFIXES) {
            if (subdomainWithStage.endsWith(suffix)) {
                return subdomainWithStage.substring(0, subdomainWithStage.lastIndexOf(suffix))
            }
        }
        return subdomainWithStage
    }

    companion object {

        const val STAGING_SUFFIX = "-staging"
        const val DEVELOPMENT_SUFFIX = "-development"
        /**
         * Development is checked before staging, and only the first matching suffix is removed.
         */
        internal val STAGE_SUFFIXES = arrayOf(DEVELOPMENT_SUFFIX, STAGING_SUFFIX)
    }
}
