package com.velvefen.passbase_sdk.ui.microblink

import android.widget.ImageView
import com.velvefen.passbase_sdk.R

/**
 * Swaps the flipping card to its back image; run halfway through the flip.
 */
internal class CardBackRevealRunnable(private val view: ImageView) : Runnable {
    override fun run() = view.setImageResource(R.drawable.aic_mb_card_back)
}
