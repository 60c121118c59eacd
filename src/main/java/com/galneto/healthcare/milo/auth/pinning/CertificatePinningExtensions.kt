/*
 * Makes an OkHttp client accept TLS connections to the Milo server host only when the certificate
 * chain matches one of four SHA-256 public-key pins.
 */
package com.galneto.healthcare.milo.auth.pinning

import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication
import okhttp3.CertificatePinner
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

fun OkHttpClient.Builder.addMiloServerCertificatePinner(): OkHttpClient.Builder {
    // Pins are keyed by host name alone, taken from the application's base URL, so other hosts
    // stay unpinned; toHttpUrl throws if that URL is malformed.
    val baseUrl = MiloAuthBaseApplication.instance.baseUrl.urlString.toHttpUrl().host
    return certificatePinner(
        CertificatePinner.Builder()
            .add(baseUrl, "sha256/a9khLOZJxlnJyrxstg/P+seiDCm+Yf3OsrXyFocBaI0=")
            .add(baseUrl, "sha256/4a6cPehI7OG6cuDZka5NDZ7FR8a60d3auda+sKfg4Ng=")
            .add(baseUrl, "sha256/E3tYcwo9CiqATmKtpMLW5V+pzIq+ZoDmpXSiJlXGmTo=")
            .add(baseUrl, "sha256/48hXNwn3laJAzsrIBprOcewUb097BGNL7e+MVM7Rcis=")
            .build()
    )
}
