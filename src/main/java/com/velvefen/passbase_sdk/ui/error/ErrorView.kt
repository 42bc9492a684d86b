/*
 * An internal view contract that adds no members to PassbaseDefaultView.
 */
package com.velvefen.passbase_sdk.ui.error

import com.velvefen.passbase_sdk.ui.PassbaseDefaultView

internal interface ErrorView : PassbaseDefaultView
