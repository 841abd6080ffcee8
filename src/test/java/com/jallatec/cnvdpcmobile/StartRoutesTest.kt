package com.jallatec.cnvdpcmobile

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1: the first screen follows the stored token and role. */
@RunWith(RobolectricTestRunner::class)
class StartRoutesTest : AppTestBase() {
    @Test
    fun noToken_opensSignIn() {
        launch()
        waitForText("Sign in")
    }

    @Test
    fun tokenAndRole_opensEntries() {
        storeSession()
        launch()
        waitForText("Dana Driver")
        waitForText("No expenses yet")
    }

    @Test
    fun tokenWithBlankRole_opensNotSupported() {
        storeSession(role = "")
        launch()
        waitForText("Account not supported")
    }
}
