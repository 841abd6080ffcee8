/*
 * Holds the sign-in form and performs the login call, then stores the session and reports whether
 * the employee's role is served. State lives in one StateFlow that LoginScreen collects. Field
 * edits clear any error. login checks the fields, marks loading, calls the API in viewModelScope
 * and replaces the state with the outcome.
 */
package com.jallatec.cnvdpcmobile.ui.login

import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jallatec.cnvdpcmobile.data.local.AppPreferences
import com.jallatec.cnvdpcmobile.data.remote.LoginRequest
import com.jallatec.cnvdpcmobile.data.remote.PcApiClient
import com.jallatec.cnvdpcmobile.domain.friendlyNetworkError
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

data class LoginUiState(
    val username: String = "",
    val password: String = "",
    val loading: Boolean = false,
    val error: String? = null,
    /** Null until signed in; then whether the employee's role is one this app serves. */
    val roleServed: Boolean? = null,
)

class LoginViewModel(
    private val api: PcApiClient,
    private val prefs: AppPreferences,
    private val appContext: Context,
) : ViewModel() {

    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state

    fun onUsernameChange(value: String) {
        _state.value = _state.value.copy(username = value, error = null)
    }

    fun onPasswordChange(value: String) {
        _state.value = _state.value.copy(password = value, error = null)
    }

    fun login() {
        // A snapshot of the form taken before validation. The request below sends these values
        // even if the fields change while it is in flight.
        val s = _state.value
        // isBlank also rejects whitespace-only input, and no network call is made in that case.
        if (s.username.isBlank() || s.password.isBlank()) {
            _state.value = s.copy(error = "Enter your username and password.")
            return
        }
        _state.value = s.copy(loading = true, error = null)
        viewModelScope.launch {
            _state.value = try {
                // Only the username is trimmed; the password is sent exactly as typed. The request
                // also carries this device's name and the platform string.
                val res = api.login(LoginRequest(s.username.trim(), s.password, deviceName(), "android"))
                val token = res.token
                val employee = res.employee
                // A success flag without a token or an employee is treated as a failure.
                if (res.success && token != null && employee != null) {
                    // Another role keeps its session with a blank role, which the start route
                    // reads as not supported.
                    val served = employee.role == SERVED_ROLE
                    prefs.saveSession(token, employee.id, employee.name, if (served) employee.role else "")
                    // Copies the current state rather than the snapshot, so edits typed while
                    // waiting are kept.
                    _state.value.copy(loading = false, roleServed = served)
                } else {
                    // Uses the server's error text when present, otherwise a generic message.
                    _state.value.copy(loading = false, error = res.error ?: "Sign-in failed")
                }
            } catch (e: Exception) {
                _state.value.copy(loading = false, error = friendlyNetworkError(e))
            }
        }
    }

    /**
     * Returns the user-set device name, or the hardware model when that setting is null.
     */
    private fun deviceName(): String =
        Settings.Global.getString(appContext.contentResolver, Settings.Global.DEVICE_NAME) ?: Build.MODEL

    companion object {
        /** The app serves field drivers only. */
        const val SERVED_ROLE = "driver"
    }
}
