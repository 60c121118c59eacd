/*
 * Builds Retrofit-backed AuditsService instances that share one OkHttpClient, configured once in
 * init; each create call varies only the base URL and reuses the audits Moshi config.
 */
package com.galneto.healthcare.audits.network

import com.galneto.healthcare.audits.utils.AuditsMoshiConfig
import com.galneto.healthcare.milo.util.UserAgentInterceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

public class AuditsRetrofitServiceFactory(
    userAgent: String,
    loggingEnabled: Boolean
) : AuditsServiceFactory {

    private val client: OkHttpClient

    init {
        val builder = OkHttpClient.Builder()
            .addInterceptor(UserAgentInterceptor(userAgent))
        // Added after the user-agent interceptor, so logged requests already show that header;
        // BODY level also logs audit payloads and returned keys.
        if (loggingEnabled) {
            builder.addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
        }
        client = builder.build()
    }

    override fun create(baseUrl: String): AuditsService {
        val api = Retrofit.Builder()
            .addConverterFactory(MoshiConverterFactory.create(AuditsMoshiConfig.moshi))
            .baseUrl(baseUrl)
            .client(client)
            .build()
            .create(AuditsAPI::class.java)
        return AuditsRetrofitService(api)
    }
}
