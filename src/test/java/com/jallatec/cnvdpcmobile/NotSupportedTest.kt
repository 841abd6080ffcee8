package com.jallatec.cnvdpcmobile

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.jallatec.cnvdpcmobile.data.local.AppPreferences
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J9: an account whose role the app does not serve can only log out. */
@RunWith(RobolectricTestRunner::class)
class NotSupportedTest : AppTestBase() {
    @Test
    fun logOut_clearsSession_andReturnsToSignIn() {
        storeSession(role = "")
        launch()
        waitForText("Account not supported")
        compose.onNodeWithText("Log out").performClick()
        waitForText("Sign in")
        assertNull(runBlocking { get<AppPreferences>().currentToken() })
    }
}
