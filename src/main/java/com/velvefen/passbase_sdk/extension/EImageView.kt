/*
 * Shows, in an ImageView, a blurred half-size copy of a bitmap with a transparent circle cut from
 * its centre. The pixel work runs inside async on the IO dispatcher, while the outer coroutine on
 * the main dispatcher awaits it, sets the image, then calls action.
 */
package com.velvefen.passbase_sdk.extension

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.widget.ImageView
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

fun ImageView.setBlurBitmap(
    bitmap: Bitmap?,
    action: () -> Unit
) {

    // With a null bitmap nothing is launched, so action is never called.
    if (bitmap != null) {
        val blur = 1.0f
        val context = this.context
        GlobalScope.launch(Dispatchers.Main) {

            val btm = async(Dispatchers.IO) {

                // First create a smaller bitmap
                val bitmapScale = 0.5f
                // Halving the size first cuts the blur work, e.g. 1000x800 becomes 500x400.
                val width = (bitmap.width * bitmapScale).roundToInt()
                val height = (bitmap.height * bitmapScale).roundToInt()

                val inputBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false)
                val outputBitmap = Bitmap.createBitmap(inputBitmap)

                // blurred
                // Initialize RenderScript
                val rs = RenderScript.create(context)
                val theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
                val tmpIn = Allocation.createFromBitmap(rs, inputBitmap)
                val tmpOut = Allocation.createFromBitmap(rs, outputBitmap)

                // The intrinsic blurs tmpIn into tmpOut, and copyTo writes the result back into
                // outputBitmap before the RenderScript objects are destroyed.
                theIntrinsic.setRadius(blur)
                theIntrinsic.setInput(tmpIn)
                theIntrinsic.forEach(tmpOut)
                tmpOut.copyTo(outputBitmap)
                tmpIn.destroy()
                tmpOut.destroy()
                theIntrinsic.destroy()
                rs.destroy()

                // make hole circle

                val canvas = Canvas(outputBitmap)
                val p = Paint(Paint.ANTI_ALIAS_FLAG)
                p.style = Paint.Style.FILL
                p.color = Color.WHITE
                // CLEAR sets the covered pixels to fully transparent, so the white paint colour
                // never shows.
                p.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                // The radius is a quarter of the width, e.g. a 500x400 result gets a 125-pixel
                // hole centred at (250, 200).
                canvas.drawCircle(
                    (outputBitmap.width / 2.0f),
                    (outputBitmap.height / 2.0f),
                    (outputBitmap.width / 4.0f),
                    p
                )

                return@async outputBitmap
            }.await()

            this@setBlurBitmap.setImageBitmap(btm)
            action()
        }
    }
}
