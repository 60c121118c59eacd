package com.galneto.healthcare.milo.apitools.infrastructure

import com.google.gson.GsonBuilder
import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.CallAdapter
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class ApiClient(
    private var baseUrl: String = defaultBasePath,
    private val okHttpClientBuilder: OkHttpClient.Builder? = null,
    private val serializerBuilder: GsonBuilder = Serializer.gsonBuilder,
    private val callFactory: Call.Factory? = null,
    private val callAdapterFactories: List<CallAdapter.Factory> = emptyList(),
    private val converterFactories: List<Converter.Factory> = listOf(
        ScalarsConverterFactory.create(),
        GsonConverterFactory.create(serializerBuilder.create()),
    )
) {
    /**
     * Returns the OkHttpClient builder backing this instance.
     */
    private val clientBuilder: OkHttpClient.Builder by lazy {
        // A builder passed in by the caller is used as is, and addAuthorization adds interceptors
        // to it.
        okHttpClientBuilder ?: defaultClientBuilder
    }

    // Lazily creates the default client builder with body logging
    private val defaultClientBuilder: OkHttpClient.Builder by lazy {
        OkHttpClient().newBuilder()
            .addInterceptor(HttpLoggingInterceptor { logger?.invoke(it) }.apply {
                level = HttpLoggingInterceptor.Level.BODY
            })
    }

    /**
     * Retrofit rejects a base URL whose path does not end in "/". This must run before
     * retrofitBuilder first reads baseUrl, e.g. ".../v0" becomes ".../v0/".
     */
    init {
        normalizeBaseUrl()
    }

    companion object {
        @JvmStatic
        protected val baseUrlKey = "com.galneto.healthcare.milo.apitools.baseUrl"

        // URL used unless granular config or baseUrlKey system property is set
        @JvmStatic
        val defaultBasePath: String by lazy {
            // Read only once because of lazy, so the system property must be set before the first
            // access.
            System.getProperties().getProperty(
                baseUrlKey,
                "https://api-development.example/mobile/v0"
            )
        }
    }

    var logger : ((String) -> Unit)? = null

    /**
     * Returns the retrofit builder backing this instance, created lazily.
     */
    private val retrofitBuilder: Retrofit.Builder by lazy {
        Retrofit.Builder().baseUrl(baseUrl).apply {
            callAdapterFactories.forEach { adapterFactory ->
                addCallAdapterFactory(adapterFactory)
            }
            converterFactories.forEach { factory -> addConverterFactory(factory) }
        }
    }

    /**
     * Holds a map of authorizations and their respective names.
     */
    private val apiAuthorizations = mutableMapOf<String, Interceptor>()

    /**
     * Connects a authorization to this API instance that will be used in every request.
     * @param authName The name of the authorization.
     * @param authorization An [Interceptor] specifying how this authorization will be applied.
     */
    fun addAuthorization(authName: String, authorization: Interceptor): ApiClient {
        // Names must be unique; a duplicate throws and adds no interceptor.
        if (apiAuthorizations.containsKey(authName)) {
            throw RuntimeException("auth name $authName already in api authorizations")
        }
        apiAuthorizations[authName] = authorization
        // Only services created afterwards get this interceptor, and none do when a callFactory
        // was supplied.
        clientBuilder.addInterceptor(authorization)
        return this
    }

    /**
     * Sets the logger for this API instance.
     * @param logger The logger to be set.
     */

    fun setLogger(logger: (String) -> Unit): ApiClient {
        this.logger = logger
        return this
    }


    /**
     * Creates and returns an implementation of the given service based on the current configuration.
     */
    fun <S> createService(serviceClass: Class<S>): S {
        // Builds a new OkHttpClient on every call, taking the builder's current interceptors.
        val finalCallFactory = callFactory ?: this.clientBuilder.build()
        return retrofitBuilder.callFactory(finalCallFactory).build().create(serviceClass)
    }

    /**
     * Makes sure that the base URL ends with a slash.
     */
    private fun normalizeBaseUrl() {
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/"
        }
    }

    /**
     * Invokes callback function on the first instance of generic type U within the Iterable
     * @param callback Function object to be applied to the first found instance of type U
     */
    @Suppress("ILLEGAL_REFLECTION_ACCESS")
    @OptIn(ExperimentalStdlibApi::class)
    private inline fun <T, reified U> Iterable<T>.runOnFirst(callback: U.() -> Unit) {
        // Stops at the first element of type U; does nothing when none match.
        for (e in this) if (e is U) {
            e.callback()
            break
        }
    }
}
