/*
 * Wraps Android runtime permission checks and requests around one Activity set by init, and checks
 * and requests throw until init has run. A request first reads the grant state and calls the
 * granted callback at once if every permission is held. Otherwise it stores both callbacks and
 * asks the system only for the missing permissions under one request code.
 * onRequestPermissionsResult re-checks the grant state, fires one stored callback and clears both.
 * release drops the Activity and the callbacks.
 */
package com.velvefen.passbase_sdk.utils.permission_manager

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class PermissionManager private constructor() : IPermissionManager {

    companion object {
        private const val RC_PERMISSION_CHECK = 1001

        /**
         * This is the only way to get an instance, because the constructor is private.
         */
        fun create(): PermissionManager {
            return PermissionManager()
        }
    }

    private var activity: Activity? = null

    private var permissionGranted: (() -> Unit)? = null
    private var permissionRestricted: (() -> Unit)? = null

    private val requestedPermissions = mutableListOf<String>()

    override fun init(activity: Activity) {
        this.activity = activity
    }

    override fun requestPermission(
        permission: String,
        permissionGranted: () -> Unit,
        permissionRestricted: () -> Unit
    ) {
        requestPermissions(listOf(permission), permissionGranted, permissionRestricted)
    }

    override fun requestPermissions(
        permissions: List<String>,
        permissionGranted: () -> Unit,
        permissionRestricted: () -> Unit
    ) {
        checkDependency()

        if (isPermissionsGranted(permissions)) {
            permissionGranted.invoke()
        } else {
            requestPermissionsInternal(permissions, permissionGranted, permissionRestricted)
        }
    }

    private fun requestPermissionsInternal(
        permissions: List<String>,
        permissionGranted: () -> Unit,
        permissionRestricted: () -> Unit
    ) {
        // A new request overwrites the callbacks of any request still pending, so only the latest
        // pair is answered.
        this.permissionGranted = permissionGranted
        this.permissionRestricted = permissionRestricted

        // Only permissions not yet held are requested. For example, asking for camera and audio
        // while camera is already held sends just audio.
        requestedPermissions.clear()
        permissions.forEach { permission ->
            if (!isPermissionGranted(permission)) {
                requestedPermissions.add(permission)
            }
        }
        ActivityCompat.requestPermissions(activity!!, requestedPermissions.toTypedArray(), RC_PERMISSION_CHECK)
    }

    private fun checkDependency() {
        if (activity == null) {
            throw RuntimeException("${javaClass.simpleName} dependency not set")
        }
    }

    override fun isPermissionGranted(permission: String): Boolean {
        checkDependency()
        return ContextCompat.checkSelfPermission(activity!!, permission) == PackageManager.PERMISSION_GRANTED
    }

    override fun isPermissionsGranted(permissions: List<String>): Boolean {
        checkDependency()
        // The result stays true for an empty list. return@forEach only skips to the next item, so
        // every permission is still checked.
        var result = true
        permissions.forEach { permission ->
            if (!isPermissionGranted(permission)) {
                result = false
                return@forEach
            }
        }
        return result
    }

    override fun isShowPermissionRationale(permissions: List<String>): Boolean {
        checkDependency()
        // This is the same scan as above. It returns true only if every permission needs a
        // rationale, and true for an empty list.
        var result = true
        permissions.forEach { permission ->
            if (!isShowPermissionRationale(permission)) {
                result = false
                return@forEach
            }
        }
        return result
    }

    override fun isShowPermissionRationale(permission: String): Boolean {
        checkDependency()
        return ActivityCompat.shouldShowRequestPermissionRationale(activity!!, permission)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Other request codes are ignored and leave the stored callbacks in place.
        if (requestCode == RC_PERMISSION_CHECK) {
            // The outcome comes from re-checking the current grant state, and grantResults is not
            // read. A dismissed dialog gives no permissions, which counts as not granted.
            if (permissions.isNotEmpty() && isPermissionsGranted(permissions.toList())) {
                permissionGranted?.invoke()
            } else {
                permissionRestricted?.invoke()
            }
            // Clearing the callbacks means a repeated result for this code calls neither one.
            permissionGranted = null
            permissionRestricted = null
        }
    }

    override fun release() {
        activity = null
        permissionGranted = null
        permissionRestricted = null
    }
}
