/*
 * One cached company row, keyed by its id.
 */
package com.jallatec.cnvdpcmobile.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "companies")
data class CompanyEntity(
    @PrimaryKey val id: Int,
    val name: String,
)
