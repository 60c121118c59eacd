package com.galneto.healthcare.milo.client.http.baseurl

class GatewayBaseUrlStringFactory : BaseUrlStringFactory {
    /**
     * Ends with "/", which Retrofit requires for a base URL with path segments. System properties
     * com.galneto.healthcare.milo.gatewayBaseUrl.{production,staging,development} override the
     * written strings (runs and tests point them at the stub server).
     */
    override val productionBaseUrlString: String = System.getProperty("com.galneto.healthcare.milo.gatewayBaseUrl.production", "https://api.gateway.example/mobile/v0/")
    override val stagingBaseUrlString: String = System.getProperty("com.galneto.healthcare.milo.gatewayBaseUrl.staging", "https://api-staging.gateway.example/mobile/v0/")
    override val developmentBaseUrlString: String = System.getProperty("com.galneto.healthcare.milo.gatewayBaseUrl.development", "https://api-development.gateway.example/mobile/v0/")

    override fun toString(): String = "GatewayBaseUrlStringFactory"
}
