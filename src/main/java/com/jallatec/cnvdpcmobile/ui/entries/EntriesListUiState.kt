package com.jallatec.cnvdpcmobile.ui.entries

import com.jallatec.cnvdpcmobile.data.local.ExpenseEntity
import com.jallatec.cnvdpcmobile.data.local.SyncStatus

data class EntriesListUiState(
    val entries: List<ExpenseEntity> = emptyList(),
    val employeeName: String? = null,
    val loggedOut: Boolean = false
) {
    /**
     * Any status other than SYNCED counts as pending; recomputed on every read.
     */
    val pendingCount: Int get() = entries.count { it.syncStatus != SyncStatus.SYNCED }
}
