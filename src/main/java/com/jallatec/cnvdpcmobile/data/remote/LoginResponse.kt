/*
 * Serializable login result: a required success flag, with token, employee and error each
 * defaulting to null when absent.
 */
package com.jallatec.cnvdpcmobile.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val success: Boolean,
    val token: String? = null,
    val employee: EmployeeDto? = null,
    val error: String? = null
)
