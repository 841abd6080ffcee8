/*
 * Location of the capture screen: still locating, found with coordinates and accuracy, or
 * unavailable.
 */
package com.jallatec.cnvdpcmobile.ui.capture

sealed class LocationState {
    data object Locating : LocationState()
    data class Found(val lat: Double, val lng: Double, val accuracyM: Float) : LocationState()
    data object Unavailable : LocationState()
}
