package com.velvefen.passbase_sdk.ui.base.view

import android.view.View

/**
 * Basic of all views and view delegates.
 */
interface IBaseView {

    /**
     * Binds this view or delegate to the given Android view.
     */
    fun init(view: View)
}
