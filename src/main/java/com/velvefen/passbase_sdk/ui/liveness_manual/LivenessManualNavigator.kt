/*
 * Carries out navigation for the manual liveness screen on the given activity: permission dialogs,
 * the upload overlay through the shared router, error screens and closing. activity is lateinit,
 * so it must be assigned before any method runs. onEnableBackPress stores a callback that
 * showFullscreenProgress calls with the opposite of its show flag.
 */
package com.velvefen.passbase_sdk.ui.liveness_manual

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.router

internal class LivenessManualNavigator private constructor() : LivenessManualContract.ILivenessManualNavigator {

    companion object {
        fun create() = LivenessManualNavigator()
    }

    override lateinit var activity: AppCompatActivity

    /**
     * Null until onEnableBackPress is called. Without it, the overlay still shows but back is
     * never toggled.
     */
    private var enableBackPress: ((canBack: Boolean) -> Unit)? = null

    override fun showPermissionRationaleMessage(onConfirm: () -> Unit, onCancel: () -> Unit) {
        // The dialog cannot be cancelled, so the user must tap one of the two buttons and exactly
        // one callback runs.
        AlertDialog.Builder(activity)
            .setMessage(R.string.cameraPermissionRationale)
            .setPositiveButton(android.R.string.ok) { _, _ -> onConfirm() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> onCancel() }
            .setCancelable(false)
            .show()
    }

    override fun showPermissionDeniedMessage(onDismiss: () -> Unit) {
        // The dismiss listener runs however the dialog closes, whether by OK, back or an outside
        // tap.
        AlertDialog.Builder(activity)
            .setMessage(R.string.cameraPermissionDenied)
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { onDismiss() }
            .show()
    }

    override fun startPassbaseLink() {
        APILog().addToFileLog("LivenessManualNavigator startPassbaseLink")
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example")))
    }

    /**
     * The upload overlay; back is disabled while it shows.
     */
    override fun showFullscreenProgress(show: Boolean) {
        if (show) router.showUploadScreen(activity, true) else router.hideUploadScreen()
        enableBackPress?.invoke(!show)
    }

    override fun onEnableBackPress(action: (canBack: Boolean) -> Unit) {
        enableBackPress = action
    }

    /**
     * true: the liveness error, closing it returns here for another try; false: the liveness
     * error that ends the flow; null: the general error that ends the flow.
     */
    override fun showLivenessErrorScreen(canRetryLiveness: Boolean?) {
        // The flag is inverted for errorLiveness, so true from the caller reaches the router as
        // false.
        if (canRetryLiveness == null) router.error(true, null)
        else router.errorLiveness(activity, !canRetryLiveness)
    }

    override fun close() {
        activity.finish()
    }
}
