package com.galneto.healthcare.milo.client.http.baseurl

class MiloBaseUrlStringFactory : BaseUrlStringFactory {
    /**
     * Host only, with no trailing slash. A stored URL must match this exact form to be recognised.
     * System properties com.galneto.healthcare.milo.baseUrl.{production,staging,development}
     * override the written strings (runs and tests point them at the stub server).
     */
    override val productionBaseUrlString: String = System.getProperty("com.galneto.healthcare.milo.baseUrl.production", "https://app.service.example")
    override val stagingBaseUrlString: String = System.getProperty("com.galneto.healthcare.milo.baseUrl.staging", "https://app-staging.service.example")
    override val developmentBaseUrlString: String = System.getProperty("com.galneto.healthcare.milo.baseUrl.development", "https://app-development.service.example")

    override fun toString(): String = "MiloBaseUrlStringFactory"
}
