/*
 * Integer codes for the host platform. getName maps each code to a label, and any unknown code to
 * "Android".
 */
package com.velvefen.passbase_sdk.model

class SDKSource {
    companion object {
        const val ANDROID = 1
        const val RN = 2
        const val FLUTTER = 3

        fun getName(field: Int): String = when (field) {
            ANDROID -> "Android"
            RN -> "RN"
            FLUTTER -> "Flutter"
            else -> "Android"
        }
    }
}
