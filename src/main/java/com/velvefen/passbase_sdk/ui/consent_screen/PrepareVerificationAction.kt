package com.velvefen.passbase_sdk.ui.consent_screen

import android.widget.CheckBox
import com.velvefen.passbase_sdk.data.APILog

/**
 * The continue action: the presenter advances the flow only when the box is checked.
 */
internal class PrepareVerificationAction(
    private val activity: ConsentScreen,
    private val check: CheckBox
) : () -> Unit {
    override fun invoke() {
        APILog().addToFileLog("ConsentScreen click on action checked ${check.isChecked}")
        activity.presenter.goToNextScreen(check.isChecked)
    }
}
