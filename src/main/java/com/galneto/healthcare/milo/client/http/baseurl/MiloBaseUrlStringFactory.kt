package com.galneto.healthcare.milo.client.http.baseurl

class MiloBaseUrlStringFactory : BaseUrlStringFactory {
    /**
     * Host only, with no trailing slash. A stored URL must match this exact form to be recognised.
     */
    override val productionBaseUrlString: String = "https://app.service.example"
    override val stagingBaseUrlString: String = "https://app-staging.service.example"
    override val developmentBaseUrlString: String = "https://app-development.service.example"

    override fun toString(): String = "MiloBaseUrlStringFactory"
}
