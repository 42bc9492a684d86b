/*
 * Lets Microblink rotate only on Android N or later while in multi-window mode, and refuses
 * rotation otherwise.
 */
package com.velvefen.passbase_sdk.ui.microblink

import android.os.Build
import com.microblink.hardware.orientation.Orientation
import com.microblink.view.OrientationAllowedListener

internal class RecognizerOrientationListener(private val microbl: Microbl) : OrientationAllowedListener {
    /**
     * The given orientation, even null, is not checked.
     */
    override fun isOrientationAllowed(orientation: Orientation?): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
            microbl.isInMultiWindowMode
}
