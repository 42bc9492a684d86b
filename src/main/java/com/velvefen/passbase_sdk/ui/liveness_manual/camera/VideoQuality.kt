package com.velvefen.passbase_sdk.ui.liveness_manual.camera

/**
 * How the liveness video is recorded: QUALITY_480P at the camera's VGA-like record size,
 * CAMCODER_720P at the 720p camcorder profile's frame size.
 */
internal enum class VideoQuality {
    QUALITY_480P,
    CAMCODER_720P
}
