/*
 * Turns an ARGB pixel buffer into PNG bytes for a thumbnail at most 240 pixels wide that keeps the
 * source aspect ratio, returning null instead of throwing on bad input or any failure.
 */
package com.lorbelio.fcemulator.android

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object SaveHistoryThumbnail {
    private const val TARGET_WIDTH = 240

    @JvmStatic
    fun png(argb: IntArray?, width: Int, height: Int): ByteArray? {
        // Rejects buffers shorter than width * height, so createBitmap always has enough pixels to
        // read.
        if (argb == null || width <= 0 || height <= 0 ||
            argb.size < width * height
        ) {
            return null
        }

        var source: Bitmap? = null
        var scaled: Bitmap? = null
        try {
            source = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
            val targetWidth = min(TARGET_WIDTH, width)
            // For example, 256x224 gives 224 / 256 * 240 = 210 rows; max keeps very wide images at
            // least one row tall.
            val targetHeight = max(
                1,
                (height.toFloat() / width * targetWidth).roundToInt()
            )
            // Narrower sources keep their own width, so nothing is upscaled, and filter false
            // samples the nearest pixels.
            scaled = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false)

            val output = ByteArrayOutputStream()
            return if (scaled.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                output.toByteArray()
            } else {
                null
            }
        } catch (_: Throwable) {
            return null
        } finally {
            // createScaledBitmap may hand back the source itself when no scaling is needed
            if (scaled != null && scaled !== source) {
                scaled.recycle()
            }
            source?.recycle()
        }
    }
}
