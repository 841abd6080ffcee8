/*
 * Serializable upload result, in which every field except success defaults to null, so payloads
 * may omit them, and the snake_case property names serve as the serialized keys.
 */
package com.jallatec.cnvdpcmobile.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class UploadResponse(
    val success: Boolean,
    val server_id: Int? = null,
    val uuid: String? = null,
    val file_id: Int? = null,
    val photo_url: String? = null,
    val inputdate: String? = null,
    val error: String? = null
)
