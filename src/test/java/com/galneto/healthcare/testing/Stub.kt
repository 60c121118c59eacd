package com.galneto.healthcare.testing

import com.galneto.healthcare.milo.auth.ProcessExitGuard
import stubdevice.AndroidKeyStoreProvider
import stubserver.StubServer

/**
 * One stub server for the tests (and the start run) of a Robolectric sandbox, and the settings that point the app at
 * it. [start] must run before the application is created, from each test class's @BeforeClass: the settings are
 * JVM-wide, while each sandbox has a server of its own.
 */
object Stub {
    val server: StubServer by lazy { StubServer(0).start() }

    @JvmStatic
    fun start(): StubServer {
        AndroidKeyStoreProvider.install()
        ProcessExitGuard.install()
        val url = "http://127.0.0.1:${server.port}"
        val hosts = mapOf("production" to url, "staging" to "http://localhost:${server.port}", "development" to "http://127.0.0.2:${server.port}")
        hosts.forEach { (flavor, base) ->
            System.setProperty("com.galneto.healthcare.milo.baseUrl.$flavor", base)
            System.setProperty("com.galneto.healthcare.milo.gatewayBaseUrl.$flavor", "$base/gateway/")
        }
        System.setProperty("firebase.stub.url", url)
        System.setProperty("truetime.ntp.port", server.port.toString())
        return server
    }
}
