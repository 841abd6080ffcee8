/*
 * Kind and id form the key, so one id may recur under different kinds.
 */
package com.jallatec.cnvdpcmobile.data.local

import androidx.room.Entity

@Entity(tableName = "choices", primaryKeys = ["kind", "id"])
data class ChoiceEntity(
    val kind: String,
    val id: Int,
    val name: String,
)
