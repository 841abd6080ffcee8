package com.jallatec.cnvdpcmobile.domain

import io.ktor.client.plugins.HttpRequestTimeoutException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Maps raw Ktor/JVM network exceptions to a short, user-facing message.
 */
fun friendlyNetworkError(e: Throwable): String = when (e) {
    is UnknownHostException, is ConnectException -> "No internet connection"
    is HttpRequestTimeoutException, is SocketTimeoutException -> "Upload timed out"
    is IOException -> "Network error"
    else -> e.message ?: "Unknown error"
}
