/*
 * Serializable login request body holding username and password, plus optional device name and
 * platform that default to null.
 */
package com.jallatec.cnvdpcmobile.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val username: String,
    val password: String,
    val device_name: String? = null,
    val platform: String? = null
)
