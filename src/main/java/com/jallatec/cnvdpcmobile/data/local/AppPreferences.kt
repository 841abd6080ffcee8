/*
 * Keeps the signed-in employee's session (token, id, name, role) in one Preferences DataStore and
 * offers it as live flows and as one-shot suspend reads; saveSession writes it and clearSession
 * wipes it.
 */
package com.jallatec.cnvdpcmobile.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The one preferences file of the app; the delegate keeps a single DataStore per process. */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "pc_field_prefs")

class AppPreferences(private val context: Context) {

    private object Keys {
        val TOKEN = stringPreferencesKey("bearer_token")
        val EMPLOYEE_ID = intPreferencesKey("employee_id")
        val EMPLOYEE_NAME = stringPreferencesKey("employee_name")
        val EMPLOYEE_ROLE = stringPreferencesKey("employee_role")
    }

    // Each flow emits again on every change to the store and yields null while its key is absent,
    // such as before saveSession or after clearSession.
    val token: Flow<String?> = context.dataStore.data.map { it[Keys.TOKEN] }

    val employeeId: Flow<Int?> = context.dataStore.data.map { it[Keys.EMPLOYEE_ID] }

    val employeeName: Flow<String?> = context.dataStore.data.map { it[Keys.EMPLOYEE_NAME] }

    val employeeRole: Flow<String?> = context.dataStore.data.map { it[Keys.EMPLOYEE_ROLE] }

    // first() takes only the current snapshot, suspending until the store has been read from disk.
    suspend fun currentToken(): String? = token.first()

    suspend fun currentEmployeeId(): Int? = employeeId.first()

    suspend fun saveSession(token: String, employeeId: Int, employeeName: String, employeeRole: String) {
        // edit applies all four writes as one atomic update, so collectors never see a token
        // paired with another session's employee fields.
        context.dataStore.edit { prefs ->
            prefs[Keys.TOKEN] = token
            prefs[Keys.EMPLOYEE_ID] = employeeId
            prefs[Keys.EMPLOYEE_NAME] = employeeName
            prefs[Keys.EMPLOYEE_ROLE] = employeeRole
        }
    }

    suspend fun clearSession() {
        // Removes every key in the file, not just the four session keys.
        context.dataStore.edit { it.clear() }
    }
}
