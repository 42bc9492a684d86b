/*
 * Declares lookup of a string resource by id and of a video file's duration.
 */
package com.velvefen.passbase_sdk.utils.res_manager

import androidx.annotation.StringRes
import java.io.File

interface IResourceManager {

    fun getString(@StringRes resId: Int): String

    fun getVideoFileDuration(file: File): Long

}
