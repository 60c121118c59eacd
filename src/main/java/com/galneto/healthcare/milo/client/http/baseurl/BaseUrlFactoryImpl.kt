/*
 * Translates between flavors and the three strings from the injected string factory, matching URLs
 * by exact string equality.
 */
package com.galneto.healthcare.milo.client.http.baseurl

class BaseUrlFactoryImpl(private val baseUrlStringFactory: BaseUrlStringFactory) : BaseUrlFactory() {

    override fun getBaseUrlFlavor(baseUrl: BaseUrl): BaseUrl.Flavor? {
        // Branches are checked in order, so if two configured strings were equal, the earlier
        // flavor wins; a URL equal to the staging string yields Production(true).
        return when (baseUrl.urlString) {
            baseUrlStringFactory.productionBaseUrlString -> BaseUrl.Flavor.Production(false)
            baseUrlStringFactory.stagingBaseUrlString -> BaseUrl.Flavor.Production(true)
            baseUrlStringFactory.developmentBaseUrlString -> BaseUrl.Flavor.Development
            else -> null
        }

    }

    override fun createBaseUrl(flavor: BaseUrl.Flavor): BaseUrl {
        return when (flavor) {
            is BaseUrl.Flavor.Production ->
                when (flavor.isStaging) {
                    true -> BaseUrl(baseUrlStringFactory.stagingBaseUrlString)
                    false -> BaseUrl(baseUrlStringFactory.productionBaseUrlString)
                }

            BaseUrl.Flavor.Development -> BaseUrl(baseUrlStringFactory.developmentBaseUrlString)

        }
    }
}
