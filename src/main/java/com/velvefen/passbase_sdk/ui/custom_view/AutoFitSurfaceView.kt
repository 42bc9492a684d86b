package com.velvefen.passbase_sdk.ui.custom_view

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import kotlin.math.roundToInt

/**
 * A SurfaceView that keeps the camera's aspect ratio and fills its parent, overflowing it on one
 * axis (centre-crop) rather than leaving bars. Until setAspectRatio is called it measures like a
 * plain SurfaceView.
 */
class AutoFitSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : SurfaceView(context, attrs, defStyle) {

    /**
     * The long side over the short side of the camera frame; 0 while unknown.
     */
    private var aspectRatio = 0f

    /**
     * Told the measured size after every measure pass.
     */
    var onMeasured: ((width: Int, height: Int) -> Unit)? = null

    /**
     * Width and height of the camera frame in either orientation: only their ratio is used.
     */
    fun setAspectRatio(width: Int, height: Int) {
        require(width > 0 && height > 0) { "Size cannot be negative or zero" }
        aspectRatio = maxOf(width, height).toFloat() / minOf(width, height)
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        if (aspectRatio != 0f && width > 0 && height > 0) {
            // The frame's long side lies along the view's long side. The side that falls short is
            // grown, so the frame covers the whole view. Example: a 4:3 frame on a 1080 x 2340
            // portrait view measures 1755 x 2340.
            val ratio = if (width > height) aspectRatio else 1f / aspectRatio
            if (width < height * ratio) {
                setMeasuredDimension((height * ratio).roundToInt(), height)
            } else {
                setMeasuredDimension(width, (width / ratio).roundToInt())
            }
        }
        onMeasured?.invoke(measuredWidth, measuredHeight)
    }
}
