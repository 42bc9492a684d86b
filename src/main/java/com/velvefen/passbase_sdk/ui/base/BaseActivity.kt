/*
 * Base activity for SDK screens that builds the layout given by layRes and applies the configured
 * font to it. It then exposes three hooks, run in a fixed order during onCreate, and registers the
 * activity with the router. It also writes lifecycle events to the debug log.
 */
package com.velvefen.passbase_sdk.ui.base

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.apiCustomization
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.hideKeyboard
import com.velvefen.passbase_sdk.model.Font

internal abstract class BaseActivity : AppCompatActivity() {

    companion object {
        const val TAG_LIFECYCLE = "LIFECYCLE_A"
    }

    @get:LayoutRes
    abstract val layRes: Int

    /**
     * Order: layout, initDependencies, then font and keyboard, then initView, then doOnCreate.
     * Subclasses can rely on their dependencies existing by the time initView runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        log("onCreate()")
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        setContentView(this.layRes)
        initDependencies()
        val content: View = findViewById(android.R.id.content)
        if (content is ViewGroup) {
            // The font is applied only when the content root is a ViewGroup.
            Font.forLayout(content, apiCustomization.fontFamily)
        }
        content.hideKeyboard(this)
        initView(content)
        doOnCreate(savedInstanceState)
        // Registration comes last, after the subclass hooks have run.
        router.addActivity(this)
    }

    open fun initDependencies() {
    }

    open fun initView(view: View) {
    }

    open fun doOnCreate(savedInstanceState: Bundle?) {
    }

    override fun onStart() {
        super.onStart()
        this.log("onStart()")
    }

    override fun onStop() {
        super.onStop()
        this.log("onStop()")
    }

    override fun onDestroy() {
        super.onDestroy()
        this.log("onDestroy()")
    }

    private fun log(msg: String) {
        // Logs the concrete subclass name, a tab and the event, for example
        // "LoginActivity\tonStart()".
        Log.d(TAG_LIFECYCLE, this.javaClass.simpleName + '\t'.toString() + msg)
    }
}
