package com.velvefen.passbase_sdk

import android.app.Activity
import android.content.Intent
import com.velvefen.example.Device
import com.velvefen.example.ExampleHostActivity
import com.velvefen.passbase_sdk.data.globalLanguage
import com.velvefen.passbase_sdk.ui.Customizer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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

    @After
    fun stop() {
        Customizer.setTestMode(false)
        globalLanguage = "en"
        Locale.setDefault(Locale.US)
        if (::server.isInitialized) server.stop()
        data.deleteRecursively()
    }
}
