/*
 * Offers two composable helpers, each returning a no-argument action that gets a photo URI and
 * passes it to onPhotoReady. The camera action checks the CAMERA permission and asks for it if
 * missing. It then creates a cache file, stores that file's FileProvider URI in saveable state and
 * opens the camera on it. The camera result reads the stored URI back. The gallery action uses the
 * system photo picker when it is available and otherwise a generic image content chooser.
 */
package com.jallatec.cnvdpcmobile.ui.common

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File

@Composable
fun rememberCameraCaptureLauncher(onPhotoReady: (Uri) -> Unit): () -> Unit {
    val context = LocalContext.current
    // rememberSaveable keeps the URI across activity recreation while the camera app is in front,
    // so the result callback can still find the file.
    val pendingCaptureUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture(),
    ) { captured ->
        if (captured) {
            // TakePicture reports only a success flag, not the URI, so the target comes from the
            // stored state.
            val uri = pendingCaptureUri.value
            if (uri != null) {
                onPhotoReady(uri)
            }
        }
    }
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) startCameraCapture(context, cameraLauncher, pendingCaptureUri)
    }

    return {
        val hasCameraPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA,
        ) == PackageManager.PERMISSION_GRANTED
        if (hasCameraPermission) {
            startCameraCapture(context, cameraLauncher, pendingCaptureUri)
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
}

// Creates a cache file for the photo, remembers its content URI and opens the camera on it.
private fun startCameraCapture(
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingCaptureUri: MutableState<Uri?>,
) {
    // The millisecond timestamp gives each capture its own file name, and mkdirs creates the
    // expenses folder on first use.
    val imageFile = File(File(context.cacheDir, "expenses").apply { mkdirs() }, "capture_${System.currentTimeMillis()}.jpg")
    // The authority must match a FileProvider configured for this app, or getUriForFile throws.
    val contentUri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", imageFile)
    // The URI is set before launching so the result callback can read it.
    pendingCaptureUri.value = contentUri
    cameraLauncher.launch(contentUri)
}

@Composable
fun rememberGalleryPickerLauncher(onPhotoReady: (Uri) -> Unit): () -> Unit {
    val context = LocalContext.current
    val photoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { picked ->
        if (picked != null) onPhotoReady(picked)
    }
    val legacyPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
    ) { picked ->
        if (picked != null) onPhotoReady(picked)
    }

    return {
        // On devices without the photo picker, the GetContent chooser filtered by MIME type is
        // used instead.
        if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(context)) {
            photoPickerLauncher.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
            )
        } else {
            // Cancelling either picker yields null, which both callbacks ignore.
            legacyPickerLauncher.launch("image/*")
        }
    }
}
