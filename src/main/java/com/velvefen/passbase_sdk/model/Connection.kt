/*
 * Reports whether the device's active network is connected. Having no active network counts as not
 * connected.
 */
package com.velvefen.passbase_sdk.model

import android.content.Context
import android.net.ConnectivityManager

class Connection(val context: Context) {
    private val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Suppress("DEPRECATION")
    fun isNetworkConnected(): Boolean = manager.activeNetworkInfo?.isConnected == true
}
