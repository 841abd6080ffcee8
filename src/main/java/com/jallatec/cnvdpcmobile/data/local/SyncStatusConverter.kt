/*
 * Lets Room store SyncStatus as its enum name text and read it back.
 */
package com.jallatec.cnvdpcmobile.data.local

import androidx.room.TypeConverter

class SyncStatusConverter {
    @TypeConverter
    fun fromStatus(status: SyncStatus): String = status.name

    /**
     * A stored name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    @TypeConverter
    fun toStatus(value: String): SyncStatus = SyncStatus.valueOf(value)
}
