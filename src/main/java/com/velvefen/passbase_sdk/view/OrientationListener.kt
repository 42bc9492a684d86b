/*
 * Tells the Microblink view which orientations are allowed: none below Android N, otherwise every
 * orientation, but only while in multi-window mode.
 */
package com.velvefen.passbase_sdk.view

import android.os.Build
import com.microblink.hardware.orientation.Orientation
import com.microblink.view.OrientationAllowedListener

internal class OrientationListener(private val microbl: Microbl) : OrientationAllowedListener {
    override fun isOrientationAllowed(orientation: Orientation): Boolean {
        // isInMultiWindowMode exists only from API 24, hence the version check.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            false
        } else microbl.isInMultiWindowMode
    }
}
