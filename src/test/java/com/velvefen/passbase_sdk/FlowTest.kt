package com.velvefen.passbase_sdk

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import com.velvefen.example.Device
import com.velvefen.example.ExampleHostActivity
import com.facetec.zoom.sdk.ZoomSessionActivity
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.globalLanguage
import com.velvefen.passbase_sdk.ui.liveness_check.LivenessScreen
import com.velvefen.passbase_sdk.zoom_processors.EnrollmentProcessor
import com.velvefen.passbase_sdk.zoom_processors.Processor
import com.velvefen.passbase_sdk.ui.Customizer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import java.io.File
import java.nio.file.Files
import java.util.Locale

/**
 * Runs a flow as a host app would: the stand-in server answers from the configuration a test gives,
 * the example host starts the SDK, and [device] opens each screen.
 */
@RunWith(RobolectricTestRunner::class)
abstract class FlowTest {
    val data: File = Files.createTempDirectory("standin").toFile()
    lateinit var server: StandInServer
    val device = Device()
    val calls = mutableListOf<String>()

    fun config(vararg steps: String): JSONObject = JSONObject(File("stubs/server/config.json").readText()).apply {
        put("verification_steps", JSONArray(steps.map { step ->
            val (name, types) = (step.split(":") + "").let { it[0] to it[1] }
            JSONObject().put("step", name).put("resource_types", JSONArray(types.split(",").filter { it.isNotEmpty() }))
        }))
    }

    /** Starts the server with [config] and taps the host's button with [key] and [email]. */
    fun start(config: JSONObject, key: String = "pk_test_example", email: String = ""): ExampleHostActivity {
        val file = File(data, "config.json").apply { writeText(config.toString()) }
        server = StandInServer(file, data)
        server.start(0)
        System.setProperty("sdk.api.host", server.baseUrl + "/verification/v2")
        System.setProperty("sdk.log.host", server.baseUrl)
        ExampleHostActivity.listener = object : PassbaseSDKListener {
            override fun onStart() { calls += "onStart" }
            override fun onFinish(identityAccessKey: String?) { calls += "onFinish:$identityAccessKey" }
            override fun onError(errorCode: String) { calls += "onError:$errorCode" }
        }
        val host = device.launch(
            ExampleHostActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity::class.java)
                .putExtra(ExampleHostActivity.KEY, key).putExtra(ExampleHostActivity.EMAIL, email)
        )
        host.button.performClick()
        return host
    }

    /** Waits for a screen of [type] to open and returns it. */
    fun <T : Activity> screen(type: Class<T>, millis: Long = 10_000): T {
        assertTrue("${type.simpleName} did not open; opened: ${device.activities.map { it.javaClass.simpleName }}",
            device.runUntil(millis) { type.isInstance(device.current) })
        return type.cast(device.current)!!
    }

    /** Taps [view] as a user would, who can tap only what is enabled. */
    fun tap(view: View) {
        assertTrue("${view.javaClass.simpleName} is not enabled", view.isEnabled)
        view.performClick()
        device.run(100)
    }

    /** The scanner stand-in's camera: one page image that every capture returns. */
    fun scannerFrames() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val page = File(data, "page.png")
        page.outputStream().use { Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        System.setProperty("sdk.scanner.frames", page.path)
    }

    /** The face-scan stand-in's input: a capture with a face map and one audit-trail image. */
    fun faceScanCapture() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val session = File(data, "session").apply { mkdirs() }
        File(session, "facemap.bin").writeBytes(ByteArray(64) { it.toByte() })
        File(session, "audit1.jpg").writeBytes(byteArrayOf(1, 2, 3, 4))
        System.setProperty(ZoomSessionActivity.SESSION_INPUT_PROPERTY, session.path)
    }

    /** Starts the enrollment on the liveness screen as the screen does once the face-scan SDK is initialized. */
    internal fun enroll(liveness: LivenessScreen) {
        EnrollmentProcessor.AUTH_KEY = apiData.identityAccessToken
        EnrollmentProcessor.BUNDLE_NAME = PassbaseSDK.bundleName
        EnrollmentProcessor(liveness, Processor.SessionTokenErrorCallback { })
    }

    @After
    fun stop() {
        Customizer.setTestMode(false)
        globalLanguage = "en"
        Locale.setDefault(Locale.US)
        if (::server.isInitialized) server.stop()
        data.deleteRecursively()
    }
}
