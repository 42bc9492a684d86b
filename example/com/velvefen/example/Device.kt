package com.velvefen.example

import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamcorderProfile
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/**
 * Plays the device's part under Robolectric: it opens each Activity that the app starts, hands a
 * finished Activity's result back to the one that started it for a result, and lets time pass.
 */
class Device(private val onOpen: (Activity) -> Unit = {}) {
    init {
        // One front camera, turned as phone cameras are, that records at 480p.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply {
            facing = Camera.CameraInfo.CAMERA_FACING_FRONT
            orientation = 270
        })
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
            30, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
            2_000_000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96_000, 44_100, 1
        ))
        DeviceCamera.previewing.clear()
        // The display draws a frame as time passes, rather than moving time on to draw each frame
        // of a running animation.
        ShadowChoreographer.setPaused(true)
    }

    private class Opened(val controller: ActivityController<out Activity>, val caller: Activity?, val requestCode: Int)

    private val opened = mutableListOf<Opened>()

    /** The activities opened so far, oldest first. */
    val activities: List<Activity> get() = opened.map { it.controller.get() }

    /** The newest activity that is not finishing. */
    val current: Activity? get() = activities.lastOrNull { !it.isFinishing }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T = open(type, intent, null, -1)

    /** Turns the device: [activity] is destroyed and opened anew with its saved state, as a rotation does. */
    fun rotate(activity: Activity) {
        val index = opened.indexOfFirst { it.controller.get() === activity }
        val old = opened[index]
        val state = Bundle()
        old.controller.pause().saveInstanceState(state).stop().destroy()
        opened[index] = Opened(Robolectric.buildActivity(activity.javaClass, activity.intent), old.caller, old.requestCode)
        opened[index].controller.setup(state)
    }

    /** Lets the main looper run for [millis] of its time, with real time passing for background work. */
    fun run(millis: Long) {
        var left = millis
        while (left > 0) {
            step()
            left -= STEP
        }
    }

    /** Runs until [done] holds, for at most [millis] of main-looper time; returns whether it held. */
    fun runUntil(millis: Long = 10_000, done: () -> Boolean): Boolean {
        var left = millis
        while (left > 0) {
            if (done()) return true
            step()
            left -= STEP
        }
        return done()
    }

    private fun step() {
        Thread.sleep(15)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP))
        val application = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val started = application.nextStartedActivityForResult ?: break
            val type = Class.forName(started.intent.component!!.className).asSubclass(Activity::class.java)
            open(type, started.intent, current, started.requestCode)
        }
        camera()
        opened.filter { it.controller.get().isFinishing && !it.controller.get().isDestroyed }.forEach { finished ->
            val activity = finished.controller.get()
            finished.controller.pause().stop().destroy()
            if (finished.requestCode >= 0 && finished.caller != null && !finished.caller.isDestroyed) {
                shadowOf(finished.caller).callOnActivityResult(
                    finished.requestCode, shadowOf(activity).resultCode, shadowOf(activity).resultIntent
                )
            }
        }
    }

    private val surfaces = mutableSetOf<SurfaceHolder.Callback>()

    /** The camera's part: a surface laid out on screen is created for those that wait for it, and each previewing camera gets a frame. */
    private fun camera() {
        opened.map { it.controller.get() }.filter { !it.isDestroyed }.forEach { activity ->
            surfaceViews(activity.window.decorView).filter { it.isLaidOut }.forEach { view ->
                val holder = shadowOf(view).fakeSurfaceHolder
                holder.callbacks.filter { surfaces.add(it) }.forEach { it.surfaceCreated(holder) }
            }
        }
        DeviceCamera.previewing.toList().forEach { shadowOf(it).invokePreviewCallback(ByteArray(FRAME_BYTES)) }
    }

    private fun surfaceViews(view: View): List<SurfaceView> = when (view) {
        is SurfaceView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { surfaceViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun <T : Activity> open(type: Class<T>, intent: Intent?, caller: Activity?, requestCode: Int): T {
        val controller = if (intent == null) Robolectric.buildActivity(type) else Robolectric.buildActivity(type, intent)
        opened += Opened(controller, caller, requestCode)
        controller.setup()
        onOpen(controller.get())
        return controller.get()
    }

    companion object {
        const val STEP = 50L
        const val FRAME_BYTES = 640 * 480 * 3 / 2
    }
}
