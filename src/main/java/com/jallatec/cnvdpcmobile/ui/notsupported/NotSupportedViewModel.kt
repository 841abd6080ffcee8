/*
 * Wipes local data on logout and exposes a flag that flips once the wipe and the session reset are
 * done.
 */
package com.jallatec.cnvdpcmobile.ui.notsupported

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jallatec.cnvdpcmobile.data.local.AppDatabase
import com.jallatec.cnvdpcmobile.data.local.AppPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class NotSupportedViewModel(
    private val prefs: AppPreferences,
    private val db:    AppDatabase
) : ViewModel() {

    private val _loggedOut = MutableStateFlow(false)
    val loggedOut: StateFlow<Boolean> = _loggedOut

    fun logout() {
        viewModelScope.launch {
            // This runs off the main thread; if it throws, the session and the flag stay
            // unchanged.
            withContext(Dispatchers.IO) { db.clearAllTables() }
            prefs.clearSession()
            _loggedOut.value = true
        }
    }
}
