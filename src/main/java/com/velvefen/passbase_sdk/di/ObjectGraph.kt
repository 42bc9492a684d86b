/*
 * Builds one instance of each shared service and of the four liveness-manual components, then
 * wires them to each other by assigning properties in init. Construction goes through create, and
 * the context is used only while building the resource manager and the camera service. Public
 * getters hand out these same instances typed as interfaces, so callers depend on the contracts
 * rather than the implementation classes.
 */
package com.velvefen.passbase_sdk.di

import android.content.Context
import com.velvefen.passbase_sdk.data.API
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualContract
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualNavigator
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualPresenter
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualUICommander
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualView
import com.velvefen.passbase_sdk.ui.liveness_manual.camera.CameraService
import com.velvefen.passbase_sdk.ui.liveness_manual.camera.ICameraService
import com.velvefen.passbase_sdk.utils.permission_manager.IPermissionManager
import com.velvefen.passbase_sdk.utils.permission_manager.PermissionManager
import com.velvefen.passbase_sdk.utils.res_manager.IResourceManager
import com.velvefen.passbase_sdk.utils.res_manager.ResourceManager

internal class ObjectGraph private constructor(context: Context) {

    private val resourceManagerImpl: ResourceManager = ResourceManager.create(context)
    private val permissionManagerImpl: PermissionManager = PermissionManager.create()
    private val cameraServiceImpl: CameraService = CameraService.create(context)
    private val apiLog: APILog = APILog()
    private val api: API = API()


    /**
     * Each component is created without dependencies; the references between view, presenter,
     * commander and navigator are filled in by init, so none of them can rely on the others inside
     * its own create.
     */
    private val livenessManualViewImpl: LivenessManualView = LivenessManualView.create()
    private val livenessManualPresenterImpl: LivenessManualPresenter = LivenessManualPresenter.create()
    private val livenessManualUICommanderImpl: LivenessManualUICommander = LivenessManualUICommander.create()
    private val livenessManualNavigatorImpl: LivenessManualNavigator = LivenessManualNavigator.create()

    val resourceManager: IResourceManager
        get() = resourceManagerImpl

    val permissionManager: IPermissionManager
        get() = permissionManagerImpl

    val cameraService: ICameraService
        get() = cameraServiceImpl

    val livenessManualView: LivenessManualContract.ILivenessManualView
        get() = livenessManualViewImpl

    val livenessManualPresenter: LivenessManualContract.ILivenessManualPresenter
        get() = livenessManualPresenterImpl

    val livenessManualUICommander: LivenessManualContract.ILivenessManualUICommander
        get() = livenessManualUICommanderImpl

    val livenessManualNavigator: LivenessManualContract.ILivenessManualNavigator
        get() = livenessManualNavigatorImpl


    /**
     * Runs after every property initializer above, because Kotlin executes initializers and init
     * blocks in declaration order, so all instances exist before wiring starts.
     */
    init {
        // Inside apply the component's own properties take precedence over ObjectGraph's
        // same-named getters, so these assignments set the view's fields.
        livenessManualViewImpl.apply {
            livenessManualPresenter = livenessManualPresenterImpl
            cameraService = cameraServiceImpl
        }

        livenessManualPresenterImpl.apply {
            livenessManualView = livenessManualViewImpl
            livenessManualUICommander = livenessManualUICommanderImpl
            livenessManualNavigator = livenessManualNavigatorImpl
            resourceManager = resourceManagerImpl
            cameraService = cameraServiceImpl
            // The qualified this is needed because the presenter's own apiLog and api names shadow
            // the graph's private fields here; only the presenter receives the logger and the API
            // client.
            this.apiLog = this@ObjectGraph.apiLog
            this.api = this@ObjectGraph.api
        }

        // The commander receives view, presenter, navigator and resources but no camera service.
        livenessManualUICommanderImpl.apply {
            livenessManualView = livenessManualViewImpl
            livenessManualPresenter = livenessManualPresenterImpl
            livenessManualNavigator = livenessManualNavigatorImpl
            resourceManager = resourceManagerImpl

        }
    }

    companion object {
        fun create(context: Context) =
            ObjectGraph(context)
    }
}
