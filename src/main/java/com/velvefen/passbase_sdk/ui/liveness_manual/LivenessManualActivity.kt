/*
 * Runs the manual liveness screen. In initDependencies it takes the view, presenter, UI commander,
 * navigator and camera service from the shared graph, gives the navigator this activity and a
 * back-press callback, and then forwards lifecycle events to these objects. The commander is
 * activated before the presenter starts and deactivated only after the presenter stops. A back
 * press is ignored while the navigator has turned it off. Otherwise it either asks the router to
 * confirm closing or leaves the screen with RESULT_CANCELED. onDestroy releases the presenter and
 * the camera.
 */
package com.velvefen.passbase_sdk.ui.liveness_manual

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.graph
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.ui.base.BaseActivity
import com.velvefen.passbase_sdk.ui.liveness_check.LivenessScreen
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualContract.ILivenessManualNavigator
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualContract.ILivenessManualPresenter
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualContract.ILivenessManualUICommander
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualContract.ILivenessManualView
import com.velvefen.passbase_sdk.ui.liveness_manual.camera.ICameraService

internal class LivenessManualActivity : BaseActivity() {

    companion object {
        fun start(context: Activity) {
            val intent = Intent(context, LivenessManualActivity::class.java)
            // LivenessScreen.REQUEST_CODE comes back to the starting activity's onActivityResult,
            // so callers should match on this value.
            context.startActivityForResult(intent, LivenessScreen.REQUEST_CODE)
        }
    }

    private lateinit var livenessManualView: ILivenessManualView
    private lateinit var livenessManualPresenter: ILivenessManualPresenter
    private lateinit var livenessManualUICommander: ILivenessManualUICommander
    private lateinit var livenessManualNavigator: ILivenessManualNavigator
    private lateinit var cameraService: ICameraService

    /**
     * Starts as true and changes only through the callback registered with the navigator below.
     * While it is false, onBackPressed returns without doing anything.
     */
    private var canGoBack = true

    override val layRes = R.layout.activity_liveness_manual

    override fun initDependencies() {
        livenessManualView = graph.livenessManualView
        livenessManualPresenter = graph.livenessManualPresenter
        livenessManualUICommander = graph.livenessManualUICommander
        livenessManualNavigator = graph.livenessManualNavigator
        cameraService = graph.cameraService

        // The navigator acts on this activity, and its callback writes canGoBack, which
        // onBackPressed reads.
        livenessManualNavigator.activity = this
        livenessManualNavigator.onEnableBackPress { canGoBack = it }
    }

    override fun initView(view: View) {
        livenessManualView.init(view)
    }

    override fun doOnCreate(savedInstanceState: Bundle?) {
        // The commander is reset only on a fresh start, so commands queued across a recreation,
        // such as on rotation, still run. onDestroy released the presenter and the camera, so the
        // presenter is initialised on every create.
        if (savedInstanceState == null) {
            livenessManualUICommander.reset()
        }
        livenessManualPresenter.initialization()
    }

    override fun onStart() {
        super.onStart()
        // The commander is activated before the presenter's onStart, and onStop deactivates it
        // only after the presenter has stopped.
        livenessManualUICommander.activate()
        livenessManualPresenter.onStart()
    }

    override fun onStop() {
        livenessManualPresenter.onStop()
        super.onStop()
        livenessManualUICommander.deactivate()
    }

    override fun onBackPressed() {
        if (!canGoBack) return
        // When the router reports that the user can be authenticated, back asks for a close
        // confirmation instead of leaving the screen.
        if (router.canBeAuthenticated) {
            router.closeConfirmation()
        } else {
            super.onBackPressed()
            setResult(Activity.RESULT_CANCELED)
            // Replaces the default exit transition with the slide-back animations.
            overridePendingTransition(
                R.anim.slide_back_in,
                R.anim.slide_back_out
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        livenessManualPresenter.release()
        cameraService.release()
    }
}
