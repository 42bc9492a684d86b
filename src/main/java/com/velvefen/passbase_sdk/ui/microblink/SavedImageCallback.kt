package com.velvefen.passbase_sdk.ui.microblink

import android.os.Handler
import com.velvefen.passbase_sdk.model.APIImageData

/**
 * Adds one saved image to imageList and signals onSavedImageData once resSize images are in it.
 */
internal class SavedImageCallback(private val index: Int, private val name: String, private val microbl: Microbl,
                                  private val indexOffset: Int, private val imageList: MutableList<APIImageData>,
                                  private val resSize: Int, private val onSavedImageData: Handler) :
    (String, Double, Double) -> Unit {

    override fun invoke(path: String, sizeBeforeCompress: Double, sizeAfterCompress: Double) {
        // The flag is false only for index 0 and true for every later image.
        val apiImageData = APIImageData(
            path,
            index >= 1,
            name
        )
        // Saves run concurrently and may finish in any order: the last one to finish, whatever its
        // index, sends message 0.
        synchronized(imageList) {
            imageList.add(apiImageData)
            if (imageList.size == resSize) {
                onSavedImageData.sendEmptyMessage(0)
            }
        }
    }
}
