/*
 * Returns the application instance's base URL string afresh on each read.
 */
package com.galneto.healthcare.milo.client.api

import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication

object BaseUrlProvider {
    val baseUrl: String get() = MiloAuthBaseApplication.instance.baseUrl.urlString
}
