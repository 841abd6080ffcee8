/*
 * Keeps lookup choices for several kinds in one table; callers observe one kind sorted by name and
 * swap that kind's whole set atomically.
 */
package com.jallatec.cnvdpcmobile.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface ChoiceDao {
    @Query("SELECT * FROM choices WHERE kind = :kind ORDER BY name ASC")
    fun observe(kind: String): Flow<List<ChoiceEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(choices: List<ChoiceEntity>)

    @Query("DELETE FROM choices WHERE kind = :kind")
    suspend fun clear(kind: String)

    /**
     * Clearing first drops ids missing from the new list, and an empty list leaves the kind with
     * no rows.
     */
    @Transaction
    suspend fun replace(kind: String, choices: List<ChoiceEntity>) {
        clear(kind)
        upsertAll(choices)
    }
}
