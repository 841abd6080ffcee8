/*
 * Describes one locally captured expense: photo path, capture time and optional coordinates, plus
 * company, category and location ids with their names stored alongside.
 */
package com.jallatec.cnvdpcmobile.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * New rows start as PENDING_UPLOAD with no retries or error; ExpenseDao updates then change the
 * sync status, retry count and error text.
 */
@Entity(tableName = "expenses")
data class ExpenseEntity(
    // Stable client-side identity.
    @PrimaryKey val localUuid: String = UUID.randomUUID().toString(),

    // Set once the backend confirms the record was created.
    val serverId: Int? = null,

    val employeeId: Int = 0,
    val title: String,
    val amount: Double,

    val companyId: Int? = null,
    val companyName: String? = null,

    val categoryId: Int? = null,
    val categoryName: String? = null,

    val locationId: Int? = null,
    val locationName: String? = null,

    val capturedAtEpochMs: Long,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val locationAccuracyM: Float? = null,

    @ColumnInfo(name = "photoLocalPath") val photoLocalPath: String,
    val syncStatus: SyncStatus = SyncStatus.PENDING_UPLOAD,
    val retryCount: Int = 0,
    val lastError: String? = null,

)
