/*
 * Uploads one locally stored expense and its photo to the server as a WorkManager background job,
 * and records the outcome both on the expense row and as a sync log entry. The job loads the
 * expense by the local uuid in its input data, checks that the photo file is on disk, marks the
 * row uploading and then calls the API client. A success with a server id marks the row synced,
 * while a rejected response or a thrown exception marks it failed and asks for a retry.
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

class ExpenseUploadWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params), KoinComponent {

    /**
     * The DAOs and client are resolved lazily from Koin on first use, so they must be registered
     * before this job runs.
     */
    private val api: PcApiClient by inject()
    private val expenseDao: ExpenseDao by inject()
    private val syncLogDao: SyncLogDao by inject()

    companion object {
        // The enqueuing code must put the expense's local uuid under this key, or the job fails at
        // once.
        const val KEY_UUID = "uuid"
    }

    override suspend fun doWork(): Result {
        // A missing uuid or a deleted row ends the job with failure and no log entry, since there
        // is no expense to record against.
        val uuid = inputData.getString(KEY_UUID) ?: return Result.failure()
        val expense = expenseDao.getByUuid(uuid) ?: return Result.failure()
        val photoFile = File(expense.photoLocalPath)

        // A missing photo is treated as permanent, so the job returns failure instead of retry.
        if (!photoFile.exists()) {
            expenseDao.markFailed(uuid, "Photo file missing on device")
            syncLogDao.insert(
                SyncLogEntity(
                    expenseLocalUuid = uuid,
                    expenseTitleSnapshot = expense.title,
                    attemptedAtEpochMs = System.currentTimeMillis(),
                    success = false,
                    message = "Photo file missing on device",
                )
            )
            return Result.failure()
        }

        // The row is set to uploading before the network call, so it shows as in progress while
        // the request runs.
        expenseDao.markUploading(uuid)

        try {
            // The capture time is sent as ISO-8601 UTC text; for example, epoch 0 ms becomes
            // 1970-01-01T00:00:00Z.
            val resp = api.uploadExpense(
                uuid = expense.localUuid,
                title = expense.title,
                amount = expense.amount,
                companyId = expense.companyId,
                categoryId = expense.categoryId,
                locationId = expense.locationId,
                capturedAtIso = Instant.ofEpochMilli(expense.capturedAtEpochMs).toString(),
                latitude = expense.latitude,
                longitude = expense.longitude,
                locationAccuracyM = expense.locationAccuracyM,
                photoFile = photoFile,
            )

            val serverId = resp.server_id
            // A success flag with a null server_id takes the failure path, because markSynced
            // needs the server id.
            return if (resp.success && serverId != null) {
                expenseDao.markSynced(uuid, serverId)
                syncLogDao.insert(
                    SyncLogEntity(
                        expenseLocalUuid = uuid,
                        expenseTitleSnapshot = expense.title,
                        attemptedAtEpochMs = System.currentTimeMillis(),
                        success = true,
                    )
                )
                Result.success()
            } else {
                // If the server gives no error text, a generic message is stored.
                val msg = resp.error ?: "Upload failed"
                expenseDao.markFailed(uuid, msg)
                syncLogDao.insert(
                    SyncLogEntity(
                        expenseLocalUuid = uuid,
                        expenseTitleSnapshot = expense.title,
                        attemptedAtEpochMs = System.currentTimeMillis(),
                        success = false,
                        message = msg,
                    )
                )
                // A rejected upload is still retried, and WorkManager reschedules it by its
                // backoff policy.
                Result.retry()
            }
        } catch (e: Exception) {
            // Any exception, including a network error, is turned into readable text, stored and
            // logged before the retry.
            val msg = friendlyNetworkError(e)
            expenseDao.markFailed(uuid, msg)
            syncLogDao.insert(
                SyncLogEntity(
                    expenseLocalUuid = uuid,
                    expenseTitleSnapshot = expense.title,
                    attemptedAtEpochMs = System.currentTimeMillis(),
                    success = false,
                    message = msg,
                )
            )
            return Result.retry()
        }
    }
}
