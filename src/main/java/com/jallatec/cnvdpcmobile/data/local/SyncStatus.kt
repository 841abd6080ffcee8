package com.jallatec.cnvdpcmobile.data.local

/** Stored by name — see [SyncStatusConverter]. */
enum class SyncStatus {
    /**
     * Renaming a constant breaks rows already stored under the old name.
     */
    PENDING_UPLOAD,
    UPLOADING,
    SYNCED,
    FAILED,
}
