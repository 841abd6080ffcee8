/*
 * Queues a background upload for each local expense uuid through WorkManager. Each upload runs
 * only with a network connection and is retried with exponential backoff starting at 30 seconds.
 */
package com.jallatec.cnvdpcmobile.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

fun enqueueImmediateSync(context: Context, localUuid: String) {
    val request = OneTimeWorkRequestBuilder<ExpenseUploadWorker>()
        .setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        )
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        .setInputData(workDataOf(ExpenseUploadWorker.KEY_UUID to localUuid))
        .build()

    // Each uuid gets its own unique work name with REPLACE, so queuing the same expense again
    // swaps out its earlier request instead of adding a second one.
    WorkManager.getInstance(context).enqueueUniqueWork(
        "upload_$localUuid",
        ExistingWorkPolicy.REPLACE,
        request
    )
}

/**
 * If a uuid appears twice in the list, that expense still ends up with a single queued request.
 */
fun syncAllPending(context: Context, pendingUuids: List<String>) {
    pendingUuids.forEach { enqueueImmediateSync(context, it) }
}
