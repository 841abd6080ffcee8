/*
 * Robolectric tests of the entries list. Rows are inserted directly into the database and the app
 * is launched with a stored session. The tests then check the visible chips and text, the stored
 * session and rows, and the WorkManager unique work queued under "upload_" plus each row's
 * localUuid.
 */
package com.jallatec.cnvdpcmobile

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.jallatec.cnvdpcmobile.data.local.AppPreferences
import com.jallatec.cnvdpcmobile.data.local.ExpenseDao
import com.jallatec.cnvdpcmobile.data.local.ExpenseEntity
import com.jallatec.cnvdpcmobile.data.local.SyncStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J3: the entries list with its sync chips, retry and log out. */
@RunWith(RobolectricTestRunner::class)
class EntriesTest : AppTestBase() {
    /**
     * Builds a row with amount 12.5 and a photo path to a file that does not exist, upserts it and
     * returns it. Tests keep the returned entity to read its localUuid.
     */
    private fun store(title: String, status: SyncStatus, error: String? = null) = ExpenseEntity(
        title = title, amount = 12.5, companyName = "Andes Logistics", capturedAtEpochMs = 1_700_000_000_000,
        photoLocalPath = "/nowhere.jpg", syncStatus = status, lastError = error,
    ).also { runBlocking { get<ExpenseDao>().upsert(it) } }

    @Test
    fun listShowsChips_andFailedChipQueuesUploadAgain() {
        storeSession()
        store("Fuel", SyncStatus.PENDING_UPLOAD)
        store("Tolls", SyncStatus.UPLOADING)
        store("Meals", SyncStatus.SYNCED)
        val failed = store("Parking", SyncStatus.FAILED, "Upload timed out")
        launch()
        waitForText("Parking")
        // The expected "3 pending" is the four stored rows minus the synced one.
        for (text in listOf("Fuel", "Tolls", "Meals", "Pending", "Uploading", "Synced", "Upload timed out", "3 pending")) {
            compose.onNodeWithText(text).assertExists()
        }
        // Tapping the failed chip is expected to queue that row's upload. waitForIdle lets the UI
        // work settle before WorkManager is queried.
        compose.onNodeWithText("Failed · tap to retry").performClick()
        compose.waitForIdle()
        val work = WorkManager.getInstance(app)
            .getWorkInfosForUniqueWork("upload_${failed.localUuid}").get()
        // Exactly one work item under that unique name, and it is still ENQUEUED.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })
    }

    @Test
    fun logout_clearsDataAndSession_andReturnsToSignIn() {
        storeSession()
        store("Fuel", SyncStatus.PENDING_UPLOAD)
        launch()
        waitForText("Fuel")
        compose.onNodeWithContentDescription("Log out").performClick()
        // "Sign in" is LoginScreen's button label, so its appearance means the app returned to
        // sign-in.
        waitForText("Sign in")
        assertNull(runBlocking { get<AppPreferences>().currentToken() })
        // After log out there must be no stored token and no pending or failed rows left.
        assertTrue(runBlocking { get<ExpenseDao>().getPendingOrFailed() }.isEmpty())
    }

    @Test
    fun pullToRefresh_queuesEveryUnsyncedUpload() {
        storeSession()
        val pending = store("Fuel", SyncStatus.PENDING_UPLOAD)
        val synced = store("Meals", SyncStatus.SYNCED)
        launch()
        waitForText("Fuel")
        // A downward swipe on the scrollable list node is the pull-to-refresh gesture.
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        compose.waitForIdle()
        val workManager = WorkManager.getInstance(app)
        // Counts the work items under a row's unique upload name.
        val queued = { e: ExpenseEntity -> workManager.getWorkInfosForUniqueWork("upload_${e.localUuid}").get().size }
        // The pending row should have one queued upload and the synced row none.
        assertEquals(1 to 0, queued(pending) to queued(synced))
    }
}
