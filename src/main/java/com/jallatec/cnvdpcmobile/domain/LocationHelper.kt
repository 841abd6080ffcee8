/*
 * Gets a one-shot device location for callers that can carry on without one, trying three sources
 * in order. First is an in-memory fix younger than ten minutes. Next is the fused provider's last
 * known location, if it is under ten minutes old. Last is a fresh balanced-power fix bounded by a
 * six-second timeout. Each success overwrites the shared volatile cache, so later calls inside the
 * window skip the provider entirely.
 */
package com.jallatec.cnvdpcmobile.domain

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Best-effort current location. Returns null on any failure (no permission,
 * no fix, timeout) instead of throwing.
 *
 * This is a single one-shot read, not a background stream.
 */
object LocationHelper {

    /**
     * resolvedAtEpochMs holds the time of the call that stored the fix, not when the provider
     * measured it, so a last-known location nearly ten minutes old can stay cached for about ten
     * more.
     */
    data class CachedFix(val lat: Double, val lng: Double, val accuracyM: Float, val resolvedAtEpochMs: Long)

    private const val CACHE_FRESH_MS = 10 * 60 * 1000L
    private const val ACTIVE_FIX_TIMEOUT_MS = 6_000L

    @Volatile private var cached: CachedFix? = null

    private fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    suspend fun getBestEffortLocation(context: Context): CachedFix? {
        if (!hasPermission(context)) return null

        val now = System.currentTimeMillis()
        cached?.takeIf { now - it.resolvedAtEpochMs < CACHE_FRESH_MS }?.let { return it }

        val client = LocationServices.getFusedLocationProviderClient(context)

        try {
            val last = client.lastLocation.await()
            if (last != null && now - last.time < CACHE_FRESH_MS) {
                return CachedFix(last.latitude, last.longitude, last.accuracy, now).also { cached = it }
            }
        } catch (_: Exception) {
            // lastLocation is best-effort; fall through to an active fix
        }

        return try {
            // Yields null if no fix arrives within six seconds, and also if the provider itself
            // returns no location.
            withTimeoutOrNull(ACTIVE_FIX_TIMEOUT_MS) {
                val cts = CancellationTokenSource()
                val fix = client.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, cts.token).await()
                fix?.let { CachedFix(it.latitude, it.longitude, it.accuracy, now).also { c -> cached = c } }
            }
        } catch (_: Exception) {
            null
        }
    }
}
