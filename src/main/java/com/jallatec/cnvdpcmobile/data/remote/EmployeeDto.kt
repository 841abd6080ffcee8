/*
 * Serializable employee record with a numeric id, username, name and role string.
 */
package com.jallatec.cnvdpcmobile.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class EmployeeDto(
    val id: Int,
    val username: String,
    val name: String,
    val role: String
)
