package com.velvefen.example

import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.velvefen.passbase_sdk.PassbaseButton
import com.velvefen.passbase_sdk.PassbaseSDK
import com.velvefen.passbase_sdk.PassbaseSDKListener

/**
 * A host app's part and no more: it shows the SDK's button and starts a verification when it is
 * tapped, with the publishable key (and an optional prefilled email) it is given.
 */
class ExampleHostActivity : AppCompatActivity() {
    lateinit var button: PassbaseButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        button = PassbaseButton(this)
        setContentView(LinearLayout(this).apply { addView(button) })
        val key = intent.getStringExtra(KEY) ?: ""
        val email = intent.getStringExtra(EMAIL) ?: ""
        button.setOnClickListener { PassbaseSDK.startVerification(this, key, listener, email) }
    }

    companion object {
        const val KEY = "publishable_key"
        const val EMAIL = "prefill_email"

        /** Where the host hears from the SDK; the example prints each call. */
        var listener: PassbaseSDKListener = object : PassbaseSDKListener {
            override fun onStart() = println("host: onStart")
            override fun onFinish(identityAccessKey: String?) = println("host: onFinish($identityAccessKey)")
            override fun onError(errorCode: String) = println("host: onError($errorCode)")
        }
    }
}
