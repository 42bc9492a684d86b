package com.velvefen.example

import android.hardware.Camera
import android.media.MediaRecorder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.File

/**
 * The device's camera under Robolectric, whose own camera shows no picture: it keeps the cameras
 * that preview, and [Device] hands each of them a frame at every step.
 */
@Implements(Camera::class)
class DeviceCamera : ShadowCamera() {
    @RealObject
    private lateinit var camera: Camera

    @Implementation
    override fun startPreview() {
        super.startPreview()
        previewing += camera
    }

    @Implementation
    override fun stopPreview() {
        previewing -= camera
        super.stopPreview()
    }

    @Implementation
    override fun release() {
        previewing -= camera
        super.release()
    }

    companion object {
        val previewing: MutableSet<Camera> = mutableSetOf()
    }
}

/**
 * The device's recorder under Robolectric, whose own recorder writes nothing: a recording leaves a
 * file at its output path, as a camera recording would.
 */
@Implements(MediaRecorder::class)
class DeviceRecorder : ShadowMediaRecorder() {
    @Implementation
    override fun start() {
        super.start()
        File(outputPath).writeBytes(ByteArray(VIDEO_BYTES) { it.toByte() })
    }

    companion object {
        const val VIDEO_BYTES = 4096
    }
}
