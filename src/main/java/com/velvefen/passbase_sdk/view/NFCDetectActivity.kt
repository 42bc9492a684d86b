/*
 * Activity that inflates the NFC detection layout, then passes itself to Customizer.
 */
package com.velvefen.passbase_sdk.view

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.ui.Customizer

class NFCDetectActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nfc_detect_passbase)
        // Runs after setContentView, so the layout is already inflated when customization happens.
        Customizer.setCustomize(this)


    }
}
