/*
 * Gives the SDK two things through the application context: string resources looked up by id, and
 * a video file's length read from the file's metadata.
 */
package com.velvefen.passbase_sdk.utils.res_manager

import android.content.Context
import android.media.MediaMetadataRetriever
import java.io.File

class ResourceManager private constructor(private val context: Context) : IResourceManager {

    override fun getString(resId: Int): String = context.getString(resId)

    /**
     * The duration in milliseconds, or 0 when the file can't be read as a video.
     */
    override fun getVideoFileDuration(file: File): Long = try {
        MediaMetadataRetriever().run {
            setDataSource(file.absolutePath)
            // A missing or non-numeric duration field gives 0, the same result as a file that
            // cannot be read.
            val duration = extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            release()
            duration
        }
    } catch (e: Exception) {
        0L
    }

    companion object {
        fun create(context: Context) = ResourceManager(context.applicationContext)
    }
}
