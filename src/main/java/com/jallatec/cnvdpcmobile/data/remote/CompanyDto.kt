/*
 * One company entry in the companies list, with its numeric id and name.
 */
package com.jallatec.cnvdpcmobile.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CompanyDto(
    val id: Int,
    val name: String,
)
