/*
 * Persists captured expenses and tracks their upload state: observeAll streams newest capture
 * first, while unsynced rows are read and moved by localUuid to UPLOADING, SYNCED or FAILED.
 */
package com.jallatec.cnvdpcmobile.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ExpenseDao {
    @Query("SELECT * FROM expenses ORDER BY capturedAtEpochMs DESC")
    fun observeAll(): Flow<List<ExpenseEntity>>

    /**
     * Returns every row not yet SYNCED, including ones left in UPLOADING.
     */
    @Query("SELECT * FROM expenses WHERE syncStatus != 'SYNCED'")
    suspend fun getPendingOrFailed(): List<ExpenseEntity>

    /**
     * REPLACE overwrites an existing row with the same localUuid in full.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(expense: ExpenseEntity)

    @Query("SELECT * FROM expenses WHERE localUuid = :uuid")
    suspend fun getByUuid(uuid: String): ExpenseEntity?

    @Query("UPDATE expenses SET syncStatus = 'UPLOADING', lastError = NULL WHERE localUuid = :uuid")
    suspend fun markUploading(uuid: String)

    @Query("UPDATE expenses SET syncStatus = 'SYNCED', serverId = :serverId, lastError = NULL WHERE localUuid = :uuid")
    suspend fun markSynced(uuid: String, serverId: Int)

    /**
     * Each failure adds one to retryCount; markSynced leaves the count unchanged.
     */
    @Query("UPDATE expenses SET syncStatus = 'FAILED', lastError = :error, retryCount = retryCount + 1 WHERE localUuid = :uuid")
    suspend fun markFailed(uuid: String, error: String)
}
