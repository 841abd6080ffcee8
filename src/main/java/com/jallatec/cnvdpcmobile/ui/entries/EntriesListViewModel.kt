package com.jallatec.cnvdpcmobile.ui.entries

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.jallatec.cnvdpcmobile.data.local.AppDatabase
import com.jallatec.cnvdpcmobile.data.local.AppPreferences
import com.jallatec.cnvdpcmobile.data.local.ExpenseDao
import com.jallatec.cnvdpcmobile.data.local.SyncStatus
import com.jallatec.cnvdpcmobile.sync.enqueueImmediateSync
import com.jallatec.cnvdpcmobile.sync.syncAllPending

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class EntriesListViewModel(
    private val expenseDao: ExpenseDao,
    private val prefs: AppPreferences,
    private val db: AppDatabase
) : ViewModel() {

    private val _state = MutableStateFlow(EntriesListUiState())
    val state: StateFlow<EntriesListUiState> = _state

    /**
     * Both collectors run on the main thread, so their copy-and-set updates never interleave.
     */
    init {
        viewModelScope.launch {
            expenseDao.observeAll().collect { entries ->
                _state.value = _state.value.copy(entries = entries)
            }
        }
        viewModelScope.launch {
            prefs.employeeName.collect { name ->
                _state.value = _state.value.copy(employeeName = name)
            }
        }
    }

    fun retry(context: Context, localUuid: String) {
        enqueueImmediateSync(context, localUuid)
    }

    fun syncNow(context: Context) {
        // Uses the current snapshot; entries the DAO hasn't emitted yet are skipped.
        val pendingUuids = _state.value.entries
            .filter { it.syncStatus != SyncStatus.SYNCED }
            .map { it.localUuid }
        syncAllPending(context, pendingUuids)
    }

    fun logout() {
        viewModelScope.launch {
            // Room rejects clearAllTables on the main thread, so it runs on IO.
            withContext(Dispatchers.IO) { db.clearAllTables() }
            prefs.clearSession()
            // Set last, so observers of loggedOut find data and session already cleared.
            _state.value = _state.value.copy(loggedOut = true)
        }
    }
}
