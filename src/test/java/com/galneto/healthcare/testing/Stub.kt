package com.galneto.healthcare.testing

import stubdevice.AndroidKeyStoreProvider
import stubserver.StubServer

/**
 * One stub server for the tests (and the start run) of a Robolectric sandbox, and the settings that point the app at
 * it. [start] must run before the application is created: from a @BeforeClass, or a static initializer.
 */
object Stub {
    val server: StubServer by lazy {
        StubServer(0).start().also { server ->
            val url = "http://127.0.0.1:${server.port}"
            val hosts = mapOf("production" to url, "staging" to "http://localhost:${server.port}", "development" to "http://127.0.0.2:${server.port}")
            hosts.forEach { (flavor, base) ->
                System.setProperty("com.galneto.healthcare.milo.baseUrl.$flavor", base)
                System.setProperty("com.galneto.healthcare.milo.gatewayBaseUrl.$flavor", "$base/gateway/")
            }
            System.setProperty("firebase.stub.url", url)
            System.setProperty("truetime.ntp.port", server.port.toString())
        }
    }

    @JvmStatic
    fun start(): StubServer {
        AndroidKeyStoreProvider.install()
        return server
    }
}
