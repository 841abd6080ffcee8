package com.jallatec.cnvdpcmobile

import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.jallatec.cnvdpcmobile.data.local.ExpenseDao
import com.jallatec.cnvdpcmobile.data.local.ExpenseEntity
import com.jallatec.cnvdpcmobile.data.local.SyncLogDao
import com.jallatec.cnvdpcmobile.data.local.SyncStatus
import com.jallatec.cnvdpcmobile.sync.ExpenseUploadWorker
import com.jallatec.cnvdpcmobile.sync.PeriodicSyncWorker
import com.jallatec.cnvdpcmobile.sync.enqueueImmediateSync
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J6 and J7: uploads to the stand-in through the app's workers. */
@RunWith(RobolectricTestRunner::class)
class SyncTest : AppTestBase() {
    @Before
    fun useTestWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    private fun store(title: String, photo: File, amount: Double = 8.0) = ExpenseEntity(
        title = title, amount = amount, categoryId = 1, capturedAtEpochMs = 1_700_000_000_000,
        photoLocalPath = photo.path,
    ).also { runBlocking { get<ExpenseDao>().upsert(it) } }

    private fun photo(name: String) = File(app.filesDir, name).apply { writeBytes(ByteArray(512) { it.toByte() }) }

    private fun row(uuid: String) = runBlocking { get<ExpenseDao>().getByUuid(uuid)!! }

    @Test
    fun queuedUpload_marksRowSyncedAndLogsSuccess() {
        storeSession()
        val expense = store("Fuel", photo("a.jpg"))
        enqueueImmediateSync(app, expense.localUuid)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("upload_${expense.localUuid}").get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        // The worker marks the row before it writes the log, so both are awaited.
        val logs = { runBlocking { get<SyncLogDao>().observeRecent().first() } }
        compose.waitUntil(15_000) { row(expense.localUuid).syncStatus == SyncStatus.SYNCED && logs().isNotEmpty() }

        assertNotNull(row(expense.localUuid).serverId)
        val log = logs().single()
        assertEquals(listOf(expense.localUuid, "Fuel", true), listOf(log.expenseLocalUuid, log.expenseTitleSnapshot, log.success))
    }

    @Test
    fun periodicSync_uploadsPending_andFailsRowWithoutPhoto() {
        storeSession()
        val good = store("Tolls", photo("b.jpg"))
        val orphan = store("Meals", File(app.filesDir, "gone.jpg"))
        runBlocking { TestListenableWorkerBuilder<PeriodicSyncWorker>(app).build().doWork() }

        assertEquals(SyncStatus.SYNCED, row(good.localUuid).syncStatus)
        assertNotNull(row(good.localUuid).serverId)
        assertEquals(SyncStatus.FAILED to "Photo file missing on device", row(orphan.localUuid).let { it.syncStatus to it.lastError })
    }

    @Test
    fun refusedUpload_marksRowFailedWithServerErrorAndLogsIt() {
        storeSession()
        val zero = store("Zero", photo("d.jpg"), amount = 0.0)
        runBlocking { TestListenableWorkerBuilder<PeriodicSyncWorker>(app).build().doWork() }

        assertEquals(SyncStatus.FAILED to "amount must be above zero", row(zero.localUuid).let { it.syncStatus to it.lastError })
        val log = runBlocking { get<SyncLogDao>().observeRecent().first() }.single()
        assertEquals(false to "amount must be above zero", log.success to log.message)
    }

    @Test
    fun uploadWorker_withPhotoGone_failsWithoutRetryAndLogsIt() {
        val orphan = store("Meals", File(app.filesDir, "gone.jpg"))
        val result = runBlocking {
            TestListenableWorkerBuilder<ExpenseUploadWorker>(app)
                .setInputData(workDataOf(ExpenseUploadWorker.KEY_UUID to orphan.localUuid)).build().doWork()
        }

        assertEquals(ListenableWorker.Result.failure(), result)
        assertEquals(SyncStatus.FAILED, row(orphan.localUuid).syncStatus)
        val log = runBlocking { get<SyncLogDao>().observeRecent().first() }.single()
        assertEquals(false to "Photo file missing on device", log.success to log.message)
    }
}
