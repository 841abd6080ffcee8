/*
 * Drains the local queue of unsent expenses as a WorkManager coroutine job. It reads the queued
 * rows from ExpenseDao and uploads each one with its photo through PcApiClient. It then writes
 * each row's new status back and adds a SyncLogEntity for each upload attempt. Rows are handled
 * one at a time in a single pass, and the three collaborators are resolved through Koin rather
 * than passed to the constructor.
 */
package com.jallatec.cnvdpcmobile.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.jallatec.cnvdpcmobile.data.local.ExpenseDao
import com.jallatec.cnvdpcmobile.data.local.SyncLogDao
import com.jallatec.cnvdpcmobile.data.local.SyncLogEntity
import com.jallatec.cnvdpcmobile.data.remote.PcApiClient
import com.jallatec.cnvdpcmobile.domain.friendlyNetworkError
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.io.File
import java.time.Instant

/**
 * Background uploader. Pushes any PENDING or FAILED rows to the server.
 *
 * Each row is marked UPLOADING while in-flight, then SYNCED or FAILED, and the
 * outcome of every upload attempt is written to the sync log.
 */
class PeriodicSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params), KoinComponent {

    /**
     * Koin resolves these lazily on first use inside doWork, so its graph must hold these bindings
     * by the time the worker runs.
     */
    private val api: PcApiClient by inject()
    private val expenseDao: ExpenseDao by inject()
    private val syncLogDao: SyncLogDao by inject()

    override suspend fun doWork(): Result {
        // The queue is read once at the start, so rows queued while the loop runs wait for a later
        // run; an empty list goes straight to success.
        val pending = expenseDao.getPendingOrFailed()
        for (entity in pending) {
            val photoFile = File(entity.photoLocalPath)
            if (!photoFile.exists()) {
                // Orphan record: the photo is gone but the row remains.
                expenseDao.markFailed(entity.localUuid, "Photo file missing on device")
                continue
            }
            // Each branch below replaces UPLOADING with SYNCED or FAILED.
            expenseDao.markUploading(entity.localUuid)
            try {
                // Capture time is sent as an ISO-8601 UTC string; for example, 0 ms becomes
                // 1970-01-01T00:00:00Z.
                val resp = api.uploadExpense(
                    uuid = entity.localUuid,
                    title = entity.title,
                    amount = entity.amount,
                    companyId = entity.companyId,
                    categoryId = entity.categoryId,
                    locationId = entity.locationId,
                    capturedAtIso = Instant.ofEpochMilli(entity.capturedAtEpochMs).toString(),
                    latitude = entity.latitude,
                    longitude = entity.longitude,
                    locationAccuracyM = entity.locationAccuracyM,
                    photoFile = photoFile
                )
                // A reply counts as synced only with both the success flag and a server id;
                // success without an id takes the failure branch.
                if (resp.success && resp.server_id != null) {
                    expenseDao.markSynced(entity.localUuid, resp.server_id)
                    syncLogDao.insert(
                        SyncLogEntity(
                            expenseLocalUuid = entity.localUuid,
                            expenseTitleSnapshot = entity.title,
                            attemptedAtEpochMs = System.currentTimeMillis(),
                            success = true
                        )
                    )
                } else {
                    val msg = resp.error ?: "Upload failed"
                    expenseDao.markFailed(entity.localUuid, msg)
                    syncLogDao.insert(
                        SyncLogEntity(
                            expenseLocalUuid = entity.localUuid,
                            expenseTitleSnapshot = entity.title,
                            attemptedAtEpochMs = System.currentTimeMillis(),
                            success = false,
                            message = msg
                        )
                    )
                }
            } catch (e: Exception) {
                // A thrown exception, such as a network error, becomes a readable message and is
                // recorded like a server rejection, so one bad row does not stop the loop.
                val msg = friendlyNetworkError(e)
                expenseDao.markFailed(entity.localUuid, msg)
                syncLogDao.insert(
                    SyncLogEntity(
                        expenseLocalUuid = entity.localUuid,
                        expenseTitleSnapshot = entity.title,
                        attemptedAtEpochMs = System.currentTimeMillis(),
                        success = false,
                        message = msg
                    )
                )
            }
        }
        // The run reports success even when rows failed; those rows stay FAILED for the next run's
        // query to pick up.
        return Result.success()
    }
}
