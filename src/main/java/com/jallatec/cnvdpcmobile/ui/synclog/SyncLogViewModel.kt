/*
 * Mirrors the recent sync-log rows from the DAO into a StateFlow that the screen can observe.
 */
package com.jallatec.cnvdpcmobile.ui.synclog

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jallatec.cnvdpcmobile.data.local.SyncLogDao
import com.jallatec.cnvdpcmobile.data.local.SyncLogEntity
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SyncLogViewModel(syncLogDao: SyncLogDao) : ViewModel() {
    private val _entries = MutableStateFlow<List<SyncLogEntity>>(emptyList())
    val entries: StateFlow<List<SyncLogEntity>> = _entries.also {
        // Collection starts at construction and lasts until viewModelScope is cancelled; entries
        // holds an empty list until the first emission.
        viewModelScope.launch { syncLogDao.observeRecent().collect { _entries.value = it } }
    }
}
