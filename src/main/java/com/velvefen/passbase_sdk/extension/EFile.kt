/*
 * A missing file counts as 0 bytes, and units step by 1024, so 1,572,864 bytes is 1.5 MB.
 */
package com.velvefen.passbase_sdk.extension

import java.io.File

val File.size: Double
    get() = if (!this.exists()) {
        0.0
    } else {
        this.length().toDouble()
    }

val File.sizeInKb: Double
    get() = this.size / 1024

val File.sizeInMb: Double
    get() = this.sizeInKb / 1024
