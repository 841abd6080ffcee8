/*
 * Appends upload-attempt rows to sync_log and streams the newest ones, latest first.
 */
package com.jallatec.cnvdpcmobile.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SyncLogDao {

    /**
     * Room re-emits this list whenever sync_log changes.
     */
    @Query("SELECT * FROM sync_log ORDER BY attempted_at_epoch_ms DESC LIMIT :limit")
    fun observeRecent(limit: Int = 100): Flow<List<SyncLogEntity>>

    @Insert
    suspend fun insert(entry: SyncLogEntity)
}
