package com.velvefen.example

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer
import java.io.File

/**
 * Runs the example host under Robolectric against the stand-in server: taps the SDK's button and
 * prints each screen that opens, until no new screen opens for a while. Settings (-D...):
 * example.config (the stand-in's configuration, default stubs/server/config.json), example.key
 * (default: the configuration's publishable_key), example.email (a prefilled email).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val config = File(System.getProperty("example.config", "stubs/server/config.json"))
        val server = StandInServer(config, File("target/example")).apply { onRequest = { println("server: $it") } }
        server.start(0)
        System.setProperty("sdk.api.host", server.baseUrl + "/verification/v2")
        System.setProperty("sdk.log.host", server.baseUrl)
        try {
            val device = Device { println("screen: ${it.javaClass.simpleName}") }
            val key = System.getProperty("example.key") ?: org.json.JSONObject(config.readText()).getString("publishable_key")
            val host = device.launch(
                ExampleHostActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity::class.java)
                    .putExtra(ExampleHostActivity.KEY, key)
                    .putExtra(ExampleHostActivity.EMAIL, System.getProperty("example.email", ""))
            )
            host.button.performClick()
            var seen = 0
            while (device.runUntil(8_000) { device.activities.size > seen }) seen = device.activities.size
        } finally {
            server.stop()
        }
    }
}
