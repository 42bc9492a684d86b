package com.velvefen.passbase_sdk.extension

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import com.velvefen.passbase_sdk.data.APILog
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Rotates, downscales and writes a PNG into the app-private files dir on a GlobalScope coroutine.
 * onDone runs on that background thread, not the caller's.
 */
fun Bitmap.save(
    context: Context,
    name: String,
    onDone: (path: String, sizeBefore: Double, sizeAfter: Double) -> Unit
) {
    APILog().addToFileLog("Bitmap save $name")
    // Sizes are in-memory pixel bytes in MB, not file size. For example, a 1000x1000 ARGB_8888
    // bitmap gives 4.0.
    var sizeBefore = byteCount / 1e6
    var sizeAfter = 0.0
    GlobalScope.launch {
        val file = File(context.filesDir, name)
        val photoPath = file.absolutePath
        val os = FileOutputStream(photoPath)

        val org = this@save

        // A failure, such as running out of memory, is taken as a failed scale: the stream is
        // still closed and onDone still follows.
        runCatching {
            // rotate the image by 90 degrees
            val matrix = Matrix()
            matrix.postRotate(90f)
            val rotated =
                Bitmap.createBitmap(org, 0, 0, org.width, org.height, matrix, false)

            // resize bitmap image to fit within 1500x1500
            scaleDown(rotated, 1500f)?.apply {
                sizeAfter = byteCount / 1e6
                compress(Bitmap.CompressFormat.PNG, 100, os)
            }
        }

        os.close()
        onDone(photoPath, sizeBefore, sizeAfter)
    }
}

/**
 * For example, 3000x2000 with a 1500 limit gives ratio min(0.5, 0.75) = 0.5, so 1500x1000. Smaller
 * images are enlarged because the ratio can exceed 1.
 */
fun scaleDown(realImage: Bitmap, maxImageSize: Float): Bitmap? {
    val ratio: Float = kotlin.math.min(
        maxImageSize / realImage.width,
        maxImageSize / realImage.height
    )
    val width = (ratio * realImage.width).roundToInt()
    val height = (ratio * realImage.height).roundToInt()
    return Bitmap.createScaledBitmap(
        realImage, width,
        height, false
    )
}
