package com.jallatec.cnvdpcmobile

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.jallatec.cnvdpcmobile.data.local.AppPreferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J2: signing in through the screen against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTestBase() {
    private fun signIn(username: String, password: String) {
        launch()
        waitForText("Sign in")
        compose.onNodeWithText("Username").performTextInput(username)
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText("Sign in").performClick()
    }

    @Test
    fun driver_reachesEntries() {
        signIn("driver1", "drive123")
        waitForText("No expenses yet")
        assertEquals("driver", runBlocking { get<AppPreferences>().employeeRole.first() })
    }

    @Test
    fun otherRole_savesBlankRoleAndShowsNotSupported() {
        signIn("clerk1", "clerk123")
        waitForText("Account not supported")
        val prefs = get<AppPreferences>()
        assertEquals("" to "Carla Clerk", runBlocking { prefs.employeeRole.first() to prefs.employeeName.first() })
    }

    @Test
    fun wrongPassword_showsServerError() {
        signIn("driver1", "wrong")
        waitForText("Invalid username or password")
        assertNull(runBlocking { get<AppPreferences>().currentToken() })
    }

    @Test
    fun blankPassword_isRefusedWithMessage() {
        signIn("driver1", "")
        waitForText("Enter your username and password.")
    }
}
