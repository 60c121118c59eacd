/*
 * Maps base URLs to flavors and back; a URL is valid only when it maps to a flavor.
 */
package com.galneto.healthcare.milo.client.http.baseurl

abstract class BaseUrlFactory {
    abstract fun getBaseUrlFlavor(baseUrl: BaseUrl): BaseUrl.Flavor?

    abstract fun createBaseUrl(flavor: BaseUrl.Flavor): BaseUrl

    fun isValidBaseUrl(baseUrl: BaseUrl?): Boolean {
        return baseUrl?.let { getBaseUrlFlavor(it) } != null
    }
}
