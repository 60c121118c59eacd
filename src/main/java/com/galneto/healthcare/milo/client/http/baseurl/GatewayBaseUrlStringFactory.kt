package com.galneto.healthcare.milo.client.http.baseurl

class GatewayBaseUrlStringFactory : BaseUrlStringFactory {
    /**
     * Ends with "/", which Retrofit requires for a base URL with path segments.
     */
    override val productionBaseUrlString: String = "https://api.gateway.example/mobile/v0/"
    override val stagingBaseUrlString: String = "https://api-staging.gateway.example/mobile/v0/"
    override val developmentBaseUrlString: String = "https://api-development.gateway.example/mobile/v0/"

    override fun toString(): String = "GatewayBaseUrlStringFactory"
}
