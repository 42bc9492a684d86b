package com.velvefen.example

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Plays the device's part under Robolectric: it opens each Activity that the app starts, hands a
 * finished Activity's result back to the one that started it for a result, and lets time pass.
 */
class Device(private val onOpen: (Activity) -> Unit = {}) {
    private class Opened(val controller: ActivityController<out Activity>, val caller: Activity?, val requestCode: Int)

    private val opened = mutableListOf<Opened>()

    /** The activities opened so far, oldest first. */
    val activities: List<Activity> get() = opened.map { it.controller.get() }

    /** The newest activity that is not finishing. */
    val current: Activity? get() = activities.lastOrNull { !it.isFinishing }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T = open(type, intent, null, -1)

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

    private fun <T : Activity> open(type: Class<T>, intent: Intent?, caller: Activity?, requestCode: Int): T {
        val controller = if (intent == null) Robolectric.buildActivity(type) else Robolectric.buildActivity(type, intent)
        opened += Opened(controller, caller, requestCode)
        controller.setup()
        onOpen(controller.get())
        return controller.get()
    }

    companion object {
        const val STEP = 50L
    }
}
