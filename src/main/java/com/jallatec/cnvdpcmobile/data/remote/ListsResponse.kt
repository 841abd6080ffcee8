/*
 * Serializable reply with a success flag; categories and locations (both CompanyDto lists) and
 * error become null when absent.
 */
package com.jallatec.cnvdpcmobile.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ListsResponse(
    val success: Boolean,
    val categories: List<CompanyDto>? = null,
    val locations: List<CompanyDto>? = null,
    val error: String? = null
)
