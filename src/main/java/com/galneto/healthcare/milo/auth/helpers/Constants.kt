/*
 * Shared strings for customer domain checks and removing the https prefix.
 */
package com.galneto.healthcare.milo.auth.helpers

internal const val STARTMETONS_DOMAIN = "portal.example"
internal const val HTTPS_SCHEME_WITH_DELIMITER = "https://"
