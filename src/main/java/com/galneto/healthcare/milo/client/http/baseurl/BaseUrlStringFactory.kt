/*
 * Supplies the three environment base URL strings that the flavor mapping compares against.
 */
package com.galneto.healthcare.milo.client.http.baseurl

interface BaseUrlStringFactory {
    val productionBaseUrlString: String
    val stagingBaseUrlString: String
    val developmentBaseUrlString: String
}
