package com.jallatec.cnvdpcmobile.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * History of upload attempts.
 */
@Entity(
    tableName = "sync_log",
    indices = [
        Index(value = ["expense_local_uuid"]),
        Index(value = ["attempted_at_epoch_ms"]),
    ],
)
/**
 * Leave id at 0L when inserting so Room assigns the key; the expense index is not unique, so one
 * expense can have many attempt rows.
 */
data class SyncLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    @ColumnInfo(name = "expense_local_uuid") val expenseLocalUuid: String,
    /** Snapshot of the expense title at attempt time. */
    @ColumnInfo(name = "expense_title_snapshot") val expenseTitleSnapshot: String,
    @ColumnInfo(name = "attempted_at_epoch_ms") val attemptedAtEpochMs: Long,
    val success: Boolean,
    val message: String? = null,
)
