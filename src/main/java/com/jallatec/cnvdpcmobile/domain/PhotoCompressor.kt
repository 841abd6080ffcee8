/*
 * Turns a photo URI into an upright JPEG file, at most 1600 pixels on its longer side and at
 * quality 78, under a new unique name in the given directory. compress decodes the source, rotates
 * it by its EXIF orientation, scales it and writes the file. It then frees the intermediate
 * bitmaps and reopens the source to copy selected camera, time and GPS tags onto the result.
 * embedGpsExif separately stamps coordinates onto an already written file.
 */
package com.jallatec.cnvdpcmobile.domain

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * Downscales and re-encodes a captured expense photo. EXIF GPS/time tags are
 * copied across from the source rather than discarded.
 */
object PhotoCompressor {

    const val MAX_DIMENSION = 1600
    const val JPEG_QUALITY = 78

    fun compress(context: Context, sourceUri: Uri, outputDir: File): File {
        val input = context.contentResolver.openInputStream(sourceUri)
            ?: error("Could not open photo")
        val original = input.use { BitmapFactory.decodeStream(it) }
            ?: error("Could not decode photo")

        val rotated = rotateFromExif(context, sourceUri, original)

        // Capping the ratio at 1.0 keeps small photos from being upscaled: 4000x3000 gives 0.4 and
        // becomes 1600x1200, while 1200x900 keeps 1.0 and is reused as is.
        val ratio = minOf(1.0, MAX_DIMENSION.toDouble() / maxOf(rotated.width, rotated.height))
        // The floor of 1 stops very thin images from collapsing to zero, e.g. 3200x1 scales by 0.5
        // to a height of 0.5, which truncates to 0.
        val newWidth = maxOf(1, (rotated.width * ratio).toInt())
        val newHeight = maxOf(1, (rotated.height * ratio).toInt())
        val resized = if (newWidth == rotated.width && newHeight == rotated.height) {
            rotated
        } else {
            Bitmap.createScaledBitmap(rotated, newWidth, newHeight, true)
        }

        if (!outputDir.exists()) outputDir.mkdirs()
        val outFile = File(outputDir, "expense_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}.jpg")
        FileOutputStream(outFile).use { out ->
            resized.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        }

        // Identity checks make sure a bitmap that passed through a step unchanged is recycled only
        // once, and only after the JPEG is written.
        if (resized !== rotated) resized.recycle()
        if (rotated !== original) rotated.recycle()
        original.recycle()

        // Tags are written only after the JPEG stream is closed, since saveAttributes rewrites the
        // finished file on disk; any failure there still returns the photo.
        copyExifTags(context, sourceUri, outFile)
        return outFile
    }

    private val COPIED_EXIF_TAGS = arrayOf(
        ExifInterface.TAG_MAKE,
        ExifInterface.TAG_MODEL,
        ExifInterface.TAG_SOFTWARE,
        ExifInterface.TAG_DATETIME,
        ExifInterface.TAG_DATETIME_ORIGINAL,
        ExifInterface.TAG_EXPOSURE_TIME,
        ExifInterface.TAG_F_NUMBER,
        ExifInterface.TAG_ISO_SPEED_RATINGS,
        ExifInterface.TAG_FOCAL_LENGTH,
        ExifInterface.TAG_FLASH,
        ExifInterface.TAG_GPS_LATITUDE,
        ExifInterface.TAG_GPS_LATITUDE_REF,
        ExifInterface.TAG_GPS_LONGITUDE,
        ExifInterface.TAG_GPS_LONGITUDE_REF,
        ExifInterface.TAG_GPS_ALTITUDE,
        ExifInterface.TAG_GPS_ALTITUDE_REF,
        ExifInterface.TAG_GPS_DATESTAMP,
        ExifInterface.TAG_GPS_TIMESTAMP,
    )

    private fun copyExifTags(context: Context, sourceUri: Uri, destFile: File) {
        try {
            // If the source cannot be reopened, the copy is skipped and the written file is left
            // untouched.
            val source = context.contentResolver.openInputStream(sourceUri)?.use { ExifInterface(it) } ?: return
            val dest = ExifInterface(destFile.absolutePath)
            for (tag in COPIED_EXIF_TAGS) {
                source.getAttribute(tag)?.let { dest.setAttribute(tag, it) }
            }
            // Pixels have already been rotated into upright orientation here,
            // so reset rather than carrying over the original rotation flag.
            dest.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
            dest.saveAttributes()
        } catch (_: Exception) {
            // EXIF copy failures are ignored; the compressed photo is kept.
        }
    }

    fun embedGpsExif(photoFile: File, lat: Double, lng: Double) {
        try {
            val exif = ExifInterface(photoFile.absolutePath)
            // A bad coordinate or an unwritable file throws here and is swallowed, leaving the
            // file as it was.
            exif.setLatLong(lat, lng)
            exif.saveAttributes()
        } catch (_: Exception) {
            // EXIF write failures are ignored.
        }
    }

    private fun rotateFromExif(context: Context, uri: Uri, bitmap: Bitmap): Bitmap {
        val orientation = context.contentResolver.openInputStream(uri)
            ?.use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
            ?: ExifInterface.ORIENTATION_NORMAL

        val matrix = Matrix()
        // Only the three pure rotations are applied; mirrored or transposed orientations fall to
        // else and come back unrotated, though copyExifTags still resets the tag to normal.
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            else -> return bitmap
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
