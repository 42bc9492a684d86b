/*
 * The two theme values, WHITE and DARK.
 */
package com.velvefen.passbase_sdk.model

enum class Theme {
    WHITE,
    DARK
}
