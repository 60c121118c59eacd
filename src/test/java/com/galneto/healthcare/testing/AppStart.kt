package com.galneto.healthcare.testing

import com.galneto.healthcare.toegangscode.activities.ToegangscodeWelcomeActivity
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in its host, Robolectric, against a stub server on a free port, and prints what its first screen
 * shows (README: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val welcome = Robolectric.buildActivity(ToegangscodeWelcomeActivity::class.java).setup().get()
        idleUntil(2) { false }
        println("${welcome.javaClass.simpleName}: ${welcome.visibleTexts()}")
        val next = welcome.followStartedActivity()
        idleUntil { Stub.server.devices.isNotEmpty() }
        println("${next.javaClass.simpleName}: ${next.visibleTexts()}")
        println("Stub server at ${Stub.server.url}")
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStub() {
            Stub.start()
        }
    }
}
