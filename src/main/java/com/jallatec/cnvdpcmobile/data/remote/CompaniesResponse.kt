/*
 * Decoded companies reply; companies and error become null when the JSON omits them.
 */
package com.jallatec.cnvdpcmobile.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CompaniesResponse(
    val success: Boolean,
    val companies: List<CompanyDto>? = null,
    val error: String? = null,
)
