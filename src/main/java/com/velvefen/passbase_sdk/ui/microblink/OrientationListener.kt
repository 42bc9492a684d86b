package com.velvefen.passbase_sdk.ui.microblink

import android.os.Build
import com.microblink.hardware.orientation.Orientation
import com.microblink.view.OrientationAllowedListener

internal class OrientationListener(private val doc: MicroblAddDoc) : OrientationAllowedListener {
    /**
     * Orientation changes are allowed only while the activity is in multi-window mode.
     */
    override fun isOrientationAllowed(orientation: Orientation): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // leave orientation free in multiwindow mode so that the user can freely rotate
            doc.isInMultiWindowMode()
        } else {
            // Below API 24 there is no multi-window mode, so every orientation change is refused
            // here.
            false
        }
    }
}
