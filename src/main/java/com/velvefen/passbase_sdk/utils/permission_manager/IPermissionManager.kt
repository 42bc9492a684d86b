/*
 * Declares permission checks and requests tied to an Activity given through init. Requests answer
 * through one of two callbacks, onRequestPermissionsResult takes the system's reply, and release
 * drops the Activity.
 */
package com.velvefen.passbase_sdk.utils.permission_manager

import android.app.Activity

interface IPermissionManager {
    fun init(activity: Activity)

    fun requestPermission(
        permission: String,
        permissionGranted: () -> Unit,
        permissionRestricted: () -> Unit
    )

    fun requestPermissions(
        permissions: List<String>,
        permissionGranted: () -> Unit,
        permissionRestricted: () -> Unit
    )

    fun isPermissionGranted(permission: String): Boolean

    fun isPermissionsGranted(permissions: List<String>): Boolean

    fun isShowPermissionRationale(permissions: List<String>): Boolean

    fun isShowPermissionRationale(permission: String): Boolean

    /**
     * Receives the request code, permission names and grant results of a finished permission
     * request.
     */
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    )

    fun release()
}
