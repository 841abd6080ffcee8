/*
 * Serializable logout result, in which error stays null when the payload omits it.
 */
package com.jallatec.cnvdpcmobile.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LogoutResponse(
    val success: Boolean,
    val error: String? = null
)
