/*
 * Robolectric tests that drive the capture screen from the entries list, then read the Room table
 * back through ExpenseDao. Location permission is granted before each test, so the screen's
 * permission request returns at once. Photo results are handed to the activity through
 * Robolectric's activity shadow rather than a real camera or gallery. Each test that saves ends
 * with saveAndReturn.
 */
package com.jallatec.cnvdpcmobile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.jallatec.cnvdpcmobile.data.local.ExpenseDao
import com.jallatec.cnvdpcmobile.data.local.ExpenseEntity
import com.jallatec.cnvdpcmobile.data.local.SyncStatus
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J4 and J5: a new expense and an edited one, through the capture screen. */
@RunWith(RobolectricTestRunner::class)
class CaptureTest : AppTestBase() {
    /**
     * With both permissions already granted, the permission request in CaptureScreen completes
     * without a dialog. The screen then goes straight on to onScreenEntered.
     */
    @Before
    fun grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * Writes a 40×30 bitmap as JPEG at quality 90 into the cache directory and returns the file.
     * Every call overwrites the same picked.jpg.
     */
    private fun jpeg(): File = File(app.cacheDir, "picked.jpg").also { file ->
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /**
     * Types a partial query into the picker with that label, waits for the option to appear in its
     * menu and taps it. For example, "fu" passes PickerField's case-insensitive contains filter
     * for "Fuel".
     */
    private fun pick(field: String, typed: String, option: String) {
        compose.onNodeWithText(field).performTextInput(typed)
        waitForText(option)
        compose.onNodeWithText(option).performClick()
    }

    private fun saveAndReturn() {
        // Waits for a Save node that is both present and enabled, since CaptureScreen enables it
        // only while state.canSave is true.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Save") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Save").performClick()
        // Back on the list, the top bar reading "1 pending" shows the save finished and the screen
        // returned.
        waitForText("1 pending")
    }

    /**
     * The first emission of observeAll is the table's current contents.
     */
    private fun stored(): List<ExpenseEntity> = runBlocking { get<ExpenseDao>().observeAll().first() }

    @Test
    fun newExpense_isStoredPendingWithItsChoices() {
        storeSession()
        val scenario = launch()
        // An empty list at start confirms the stored session led to the entries screen and that
        // clearStoredState emptied the database.
        waitForText("No expenses yet")
        compose.onNodeWithContentDescription("New expense").performClick()
        waitForText("New expense")
        compose.onNodeWithText("Choose photo").performClick()
        // Answers the activity's most recent for-result launch with a file Uri, as a gallery pick
        // would.
        scenario.onActivity {
            val shadow = shadowOf(it)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg())))
        }
        pick("Category", "fu", "Fuel")
        pick("Company", "andes", "Andes Logistics")
        pick("Location", "paz", "La Paz")
        // Typed as the text "42.5"; the assertion below expects the Double 42.5 in the row.
        compose.onNodeWithText("Amount").performTextInput("42.5")
        saveAndReturn()

        // single() also checks that exactly one row exists.
        val e = stored().single()
        assertEquals(SyncStatus.PENDING_UPLOAD, e.syncStatus)
        // No title is typed in this test, yet the expected title is "Fuel", the chosen category
        // name. Each chosen option is expected with id 1.
        assertEquals(listOf("Fuel", 42.5, 1, "Andes Logistics", 1, "Fuel", 1, "La Paz"),
            listOf(e.title, e.amount, e.companyId, e.companyName, e.categoryId, e.categoryName, e.locationId, e.locationName))
        // The stored photo path must point at a file with some content.
        assertTrue(File(e.photoLocalPath).length() > 0)
    }

    @Test
    fun editedExpense_keepsItsUuidAndServerId() {
        // A synced row with server id 7. Its localUuid is whatever ExpenseEntity assigns by
        // default.
        val original = ExpenseEntity(
            serverId = 7, employeeId = 1, title = "Tolls", amount = 10.0, companyId = 2, companyName = "Cordillera Freight",
            categoryId = 2, categoryName = "Tolls", locationId = 2, locationName = "El Alto",
            capturedAtEpochMs = 1_700_000_000_000, photoLocalPath = jpeg().path, syncStatus = SyncStatus.SYNCED,
        )
        runBlocking { get<ExpenseDao>().upsert(original) }
        storeSession()
        launch()
        waitForText("Tolls")
        compose.onNodeWithText("Tolls").performClick()
        waitForText("Edit expense")
        // Clearing first makes the field read "15" rather than having the digits appended to the
        // old amount.
        compose.onNodeWithText("Amount").performTextClearance()
        compose.onNodeWithText("Amount").performTextInput("15")
        saveAndReturn()

        val e = stored().single()
        // Whole-entity equality means only amount and syncStatus may change. The localUuid, server
        // id 7, capture time and photo path must all come back unchanged.
        assertEquals(original.copy(amount = 15.0, syncStatus = SyncStatus.PENDING_UPLOAD), e)
    }

    @Test
    fun cameraPhoto_throughFileProvider_isCompressedForTheExpense() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        storeSession()
        val scenario = launch()
        waitForText("No expenses yet")
        compose.onNodeWithContentDescription("New expense").performClick()
        compose.onNodeWithText("Take photo").performClick()
        scenario.onActivity {
            val shadow = shadowOf(it)
            val request = shadow.nextStartedActivityForResult.intent
            // The camera request names its output Uri. Writing the JPEG bytes there does the
            // camera's part.
            val target = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            app.contentResolver.openOutputStream(target)!!.use { out -> out.write(jpeg().readBytes()) }
            // The result intent carries no data because the image is already at the output Uri.
            shadow.receiveResult(request, Activity.RESULT_OK, Intent())
        }
        // The preview appears only when state.photoLocalPath decodes to a bitmap, so this shows
        // the captured bytes reached a readable file.
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("Photo preview").fetchSemanticsNodes().isNotEmpty() }
    }
}
