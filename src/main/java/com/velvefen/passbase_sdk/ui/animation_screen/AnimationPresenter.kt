/*
 * Drives the animation screen that runs while the SDK prepares its flow. init registers a
 * lifecycle observer whose ON_CREATE callback sets up the view, then loads settings, then
 * optionally re-authenticates, and finally advances through the router after a delay. The
 * lifecycle property must be assigned before init is called, and the context is stored before any
 * request uses it.
 */
package com.velvefen.passbase_sdk.ui.animation_screen

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.velvefen.passbase_sdk.data.API
import com.velvefen.passbase_sdk.data.LocalDB
import com.velvefen.passbase_sdk.data.Parse
import com.velvefen.passbase_sdk.data.apiCustomization
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.model.Delayer
import com.velvefen.passbase_sdk.router.MappedSteps
import com.velvefen.passbase_sdk.ui.Customizer

class AnimationPresenter(private val screenView: AnimationView) {
    /**
     * Must be set before init; while it is null, init registers nothing and the screen never
     * advances.
     */
    var lifecycle: Lifecycle? = null
    /**
     * Assigned in the ON_CREATE callback before getSettings runs, because the success callback
     * reads it.
     */
    private lateinit var context: Context

    private var delayer = Delayer(delay = 3000)

    fun init(context: Context) {
        lifecycle?.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
            fun start() {
                this@AnimationPresenter.context = context
                screenView.apply {
                    initScreen()
                    setCustomization()
                    setLanguage()
                }
                getSettings()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun destroy() {

            }
        })
    }

    private fun getSettings() {
        // Settings are fetched only when the router has no steps yet; otherwise the flow goes
        // straight to re-auth.
        if (router.isStepsEmpty()) {
            API().getFirstSettings(apiData.apiKey, API.ResponseLambda { response, isCodeSuccess, _ ->
                if (isCodeSuccess) {
                    // The response is saved, applied as customization and parsed into steps, in
                    // that order, before re-auth.
                    LocalDB(context).saveFileForCustomization(response)
                    apiCustomization.setCustomizationData(response,context)
                    router.initSteps(Parse.getSteps(response))
                    Customizer.customizePassbaseButton()
                    getReAuth()
                } else {
                    // Settings could not be loaded: continue with an empty step list
                    router.initSteps(MappedSteps())
                    // The router is advanced directly here, skipping re-auth and the view's
                    // goToNextView.
                    delayer.run { router.nextStep() }
                }
            })
        } else {
            getReAuth()
        }
    }

    private fun getReAuth() {
        // Re-auth needs an email; a failed lookup leaves the steps unchanged but still moves on.
        if (apiData.email.isNotEmpty()) {
            API().getUser(apiData.apiKey, apiData.email, API.ResponseLambda { response, isCodeSuccess, _ ->
                if (isCodeSuccess) {
                    val reAuthSteps = Parse.getSteps(response)
                    val authStatus = Parse.canBeAuthenticated(response)
                    router.updateStepsByReAuth(reAuthSteps, authStatus)
                }
                goToNextView()
            })
        } else {
            goToNextView()
        }
    }

    private fun goToNextView() {
        delayer.run { screenView.goToNextView() }
    }
}
