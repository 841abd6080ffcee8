package com.jallatec.cnvdpcmobile

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.jallatec.cnvdpcmobile.data.local.SyncLogDao
import com.jallatec.cnvdpcmobile.data.local.SyncLogEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J8: the sync log, opened from the entries list, newest attempt first. */
@RunWith(RobolectricTestRunner::class)
class SyncLogTest : AppTestBase() {
    @Test
    fun storedAttempts_showNewestFirst_andBackReturns() {
        runBlocking {
            get<SyncLogDao>().insert(SyncLogEntity(expenseLocalUuid = "a", expenseTitleSnapshot = "Fuel", attemptedAtEpochMs = 1_000, success = true))
            get<SyncLogDao>().insert(
                SyncLogEntity(expenseLocalUuid = "b", expenseTitleSnapshot = "Tolls", attemptedAtEpochMs = 2_000, success = false, message = "Upload timed out"),
            )
        }
        storeSession()
        launch()
        waitForText("No expenses yet")
        compose.onNodeWithContentDescription("Sync log").performClick()
        waitForText("Upload timed out")
        compose.onNodeWithText("· Uploaded", substring = true).assertExists()
        compose.onNodeWithText("· Failed", substring = true).assertExists()
        val top = { title: String -> compose.onNodeWithText(title).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("Tolls") < top("Fuel"))

        compose.onNodeWithContentDescription("Back").performClick()
        waitForText("No expenses yet")
    }
}
