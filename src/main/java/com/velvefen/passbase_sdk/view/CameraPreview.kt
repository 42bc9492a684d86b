/*
 * Shows a live camera preview inside a parent ViewGroup using the legacy android.hardware.Camera
 * API and a TextureView, and saves still photos to a file. init must run first: it fills the
 * rotation table, creates the TextureView and registers this object as its surface listener.
 * onResume, or the surface becoming available, opens camera 0 on that texture, while stop and
 * surface destruction release it. getPic takes a picture, rotates and shrinks it in a coroutine,
 * writes a JPEG, then restarts the preview through stop and onResume.
 */
package com.velvefen.passbase_sdk.view

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.util.SparseIntArray
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.APILog.APILogType
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CameraPreview(val activity: AppCompatActivity) : TextureView.SurfaceTextureListener {

    private var mCamera: Camera? = null
    /**
     * Maps the display rotation constant to the degrees passed to setDisplayOrientation; filled by
     * init, so it is empty before then.
     */
    private val orientations = SparseIntArray()
    private var parentView: ViewGroup? = null
    private var mTextureView: TextureView? = null

    @SuppressLint("MissingPermission")
    fun onResume() {

        // When the texture already has a surface, the camera opens at once; otherwise opening
        // waits for onSurfaceTextureAvailable. Before init, mTextureView is null and nothing
        // happens.
        if (mTextureView?.isAvailable == true) openCamera(mTextureView?.surfaceTexture)
        else mTextureView?.surfaceTextureListener = this
    }

    fun stop() {
        try {
            if (mCamera != null) {
                mCamera?.stopPreview()
                mCamera?.release()
                // Clearing the field turns later flash and capture calls into no-ops until
                // openCamera sets it again.
                mCamera = null
            }
        } catch (e: Exception) {
            APILog().sendMessage("CameraPreview stop() Message: ${e.message}", APILogType.WARNING)
        }
    }

    fun init(view: ViewGroup) {
        parentView = view
        orientations.append(Surface.ROTATION_0, 90)
        orientations.append(Surface.ROTATION_90, 0)
        orientations.append(Surface.ROTATION_180, 270)
        orientations.append(Surface.ROTATION_270, 180)

        mTextureView = TextureView(activity)
        mTextureView?.surfaceTextureListener = this
        view.addView(mTextureView)

    }

    /**
     * With no open camera, params stays null and every call here is skipped. The preview is
     * started again after the new parameters are applied.
     */
    fun setFlash(torchOn: Boolean){
        val params = mCamera?.parameters
        params?.flashMode = if (torchOn) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF

        mCamera?.parameters = params
        mCamera?.startPreview()
    }

    /**
     * Returns the frame currently drawn in the view, so it matches the on-screen transform and
     * scale, not the camera's full resolution.
     */
    fun getBitmapByView() : Bitmap? {
        return mTextureView?.bitmap
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, width: Int, height: Int) {
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {

    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
        stop()
        // The camera is already released, so returning true lets the TextureView free the surface
        // texture.
        return true
    }

    @SuppressLint("MissingPermission")
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture?, width: Int, height: Int) {
        openCamera(surface)
    }

    @SuppressLint("MissingPermission")
    private fun openCamera(surface: SurfaceTexture?) {
        // Without camera permission this returns silently, and the caller must call onResume again
        // once permission is granted.
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.CAMERA,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        configureTransform()
        mCamera = Camera.open(0)
        try {
            mCamera?.setPreviewTexture(surface)
            val windowManager = activity.windowManager
            val rotation = windowManager.defaultDisplay.rotation

            // For example, a display at ROTATION_90 gives 0 degrees and a portrait display at
            // ROTATION_0 gives 90.
            mCamera?.setDisplayOrientation(orientations.get(rotation))

            val params = mCamera?.parameters
            params?.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
            mCamera?.setParameters(params)
            mCamera?.startPreview()

        } catch (ignored: IOException) {
        }
    }

    fun getPic(path: String, onSaved: () -> Unit) {
        try {
            mCamera?.takePicture(null, null) { data: ByteArray?, _: Camera? ->
                data?.let {
                    // Decoding, rotating and writing run in a coroutine, not in the camera's
                    // picture callback.
                    GlobalScope.launch {
                        FileOutputStream(path).use { os ->
                            val photo = BitmapFactory.decodeByteArray(data, 0, data.size)
                            val matrix = Matrix()
                            // Example: a 4000x3000 shot becomes 3000x4000 after rotation, and
                            // scaleDown with 1500 then gives ratio min(0.5, 0.375) = 0.375, so
                            // 1125x1500.
                            matrix.postRotate(90f)
                            scaleDown(
                                Bitmap.createBitmap(
                                    photo,
                                    0,
                                    0,
                                    photo.width,
                                    photo.height,
                                    matrix,
                                    false
                                ), 1500f
                            )?.compress(Bitmap.CompressFormat.JPEG, 100, os)
                            APILog().addToFileLog("PHOTO SAVED")
                        }
                        // onSaved runs after the stream is closed. The camera is then reopened
                        // because the preview stops after takePicture.
                        onSaved()
                        stop()
                        onResume()
                    }
                }
            }
        } catch (e: Exception) {
            // If takePicture throws, the error is logged and the camera is released and reopened.
            APILog().addToFileLog("$e")
            stop()
            onResume()
        }
    }

    private fun configureTransform() {
        activity.runOnUiThread {
            if (mTextureView == null) return@runOnUiThread;
            val size = Point(mTextureView?.width ?: throw  NullPointerException(), mTextureView?.height ?: throw  NullPointerException())
            val wm = activity.windowManager
            val display = wm.defaultDisplay
            // This overwrites the view size that was just read, so the transform is built from the
            // display size.
            display.getSize(size)
            val matrix = Matrix()
            val viewRect = RectF(0f, 0f, size.x.toFloat(), size.y.toFloat())
            val centerX = viewRect.centerX()
            val centerY = viewRect.centerY()
            val scaleX = 1f
            val scaleY = 0.9f
            // Squeezes the preview to 90% of its height about the centre and leaves the width
            // unchanged.
            matrix.postScale(scaleX, scaleY, centerX, centerY)

            mTextureView?.setTransform(matrix);

            val scale = getScale()

            mTextureView?.scaleX = scale
            mTextureView?.scaleY = scale
        }
    }

    // Scale that lets a 16:9 preview fill the parent's height, plus a small margin
    private fun getScale(): Float {
        if(parentView == null) return 1f
        val size = Point(parentView?.width ?: throw  NullPointerException(), parentView?.height?: throw  NullPointerException())

        val h = size.y
        val w = 16 * size.x / 9f
        // Example: a 1080x1920 parent gives w = 16*1080/9 = 1920, so 1920/1920 + 0.05 = 1.05.
        return h / w + .05f
    }

    /**
     * Scales the image so that its larger side equals maxImageSize and keeps the aspect ratio.
     * Smaller images are scaled up the same way.
     */
    internal fun scaleDown(realImage: Bitmap, maxImageSize: Float): Bitmap? {
        val ratio = Math.min(
            maxImageSize / realImage.width,
            maxImageSize / realImage.height
        )
        val width = Math.round(ratio * realImage.width)
        val height = Math.round(ratio * realImage.height)
        return Bitmap.createScaledBitmap(
            realImage, width,
            height, false
        )
    }
}
