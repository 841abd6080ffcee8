/*
 * Caches the company list locally: observeAll streams it sorted by name, and replaceAll overwrites
 * it inside one transaction.
 */
package com.jallatec.cnvdpcmobile.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface CompanyDao {
    @Query("SELECT * FROM companies ORDER BY name ASC")
    fun observeAll(): Flow<List<CompanyEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(companies: List<CompanyEntity>)

    @Query("DELETE FROM companies")
    suspend fun clear()

    /**
     * The delete and insert commit together, so a failed insert keeps the previous companies.
     */
    @Transaction
    suspend fun replaceAll(companies: List<CompanyEntity>) {
        clear()
        upsertAll(companies)
    }
}
