package com.jallatec.cnvdpcmobile.domain

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import org.junit.Assert.assertEquals
import org.junit.Test

/** The messages that sign-in and the sync log show for network failures. */
class NetworkErrorsTest {
    @Test
    fun mapsEachFailureKind() {
        assertEquals(
            listOf("No internet connection", "Upload timed out", "Network error", "boom", "Unknown error"),
            listOf(ConnectException(), SocketTimeoutException(), IOException("x"), IllegalStateException("boom"), RuntimeException())
                .map(::friendlyNetworkError),
        )
    }
}
