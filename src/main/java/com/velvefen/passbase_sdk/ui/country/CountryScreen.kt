/*
 * Activity for picking a country, driven by CountryPresenter through the CountryView callbacks.
 * initScreen wires up the search box, the list and the buttons. The presenter then pushes data
 * back in: the list through setCountryList, the pick through showCountryInTop, and the progress,
 * customization and language through their own setters. The screen registers itself with the
 * router so the flow can close it. Back is honoured only when the router allows it.
 */
package com.velvefen.passbase_sdk.ui.country

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.globalLanguage
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.hideKeyboard
import com.velvefen.passbase_sdk.extension.openPassbaseLink
import com.velvefen.passbase_sdk.extension.setNewProgress
import com.velvefen.passbase_sdk.extension.setOnClick
import com.velvefen.passbase_sdk.model.Country
import com.velvefen.passbase_sdk.model.Translate
import com.velvefen.passbase_sdk.ui.ActionButton
import com.velvefen.passbase_sdk.ui.Customizer

/**
 * Country choice: the picked country shows on top, the list below can be searched by name, and
 * continue stores the country for the upload. Countries the step does not accept are dimmed.
 */
internal class CountryScreen : AppCompatActivity(), CountryView {

    /**
     * Set first in onCreate, so any callback that reaches it before then fails as an uninitialised
     * lateinit.
     */
    private lateinit var presenter: CountryPresenter

    /**
     * The presenter observes this activity's lifecycle itself; its screen setup runs on ON_CREATE,
     * after setContentView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = CountryPresenter(this)
        // A missing extra becomes an empty array, which accepts every country.
        presenter.init(this, intent.getStringArrayExtra(INTENT_KEY_ACCEPTED_COUNTRIES) ?: arrayOf())
        setContentView(R.layout.activity_choose_country_passbase)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        // Registers with the router, so ending the flow also finishes this screen.
        addActivityToFinishFlow()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every onStart, so returning from a later screen logs the start again.
        APILog().logStartScreen(TAG)
    }

    override fun initScreen() {
        val search = findViewById<EditText>(R.id.passbase_choose_country_search)
        search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every keystroke sends the whole current text, not only the change: typing "ge"
                // then "r" searches "ge" and then "ger".
                presenter.searchCountry(search.text.toString())
            }
        })

        findViewById<ListView>(R.id.passbase_choose_country_list).setOnItemClickListener { parent, _, position, _ ->
            val country = parent.getItemAtPosition(position) as Country
            APILog().addToFileLog("CountryScreen click on country ${country.code}")
            search.hideKeyboard(this)
            // Only the code is passed, and the presenter chooses what to show on top.
            presenter.setCountry(country.code)
        }

        findViewById<ActionButton>(R.id.passbase_choose_country_action).setOnClick {
            APILog().addToFileLog("CountryScreen click on continue")
            presenter.goToNextScreen()
        }
        findViewById<View>(R.id.passbase_choose_country_finish).setOnClick {
            APILog().addToFileLog("CountryScreen click on finish")
            presenter.finish()
        }
        findViewById<View>(R.id.passbase_choose_country_back).setOnClick {
            APILog().addToFileLog("CountryScreen click on back")
            // The on-screen back goes through onBackPressed, so the same router check applies to
            // both.
            onBackPressed()
        }
        // Tapping the background only hides the keyboard.
        findViewById<View>(R.id.passbase_choose_country_parent).setOnClickListener {
            search.hideKeyboard(this)
        }
        openPassbaseLink(R.id.passbase_choose_country_title)
        // The router decides whether the back button is visible on this step.
        router.showBackBtnOnScreen(this, R.id.passbase_choose_country_back)
    }

    /**
     * The header entries, when there are any, are simply the first rows of the list.
     */
    override fun setCountryList(list: List<Country>, headerList: List<String>?) {
        APILog().addToFileLog("CountryScreen setCountryList size ${list.size}, header $headerList")
        // A new adapter is set on each call, so every search result replaces the previous list
        // rather than filtering it.
        findViewById<ListView>(R.id.passbase_choose_country_list).adapter =
            object : ArrayAdapter<Country>(this, R.layout.country_item_passbase, list) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    // Rows are recycled, so icon, name and alpha are all set on each bind. This
                    // way a reused row never keeps the dimming of a country shown in it before.
                    val row = convertView ?: LayoutInflater.from(context)
                        .inflate(R.layout.country_item_passbase, parent, false)
                    val country = getItem(position)
                    if (country != null) {
                        row.findViewById<ImageView>(R.id.passbase_country_item_icon).setImageResource(country.iconRes)
                        row.findViewById<TextView>(R.id.passbase_country_item_text).text = country.name
                        // Unavailable countries are drawn at half opacity, available ones at full
                        // opacity.
                        row.alpha = if (country.isAvailable) 1f else 0.5f
                    }
                    return row
                }
            }
    }

    override fun showCountryInTop(@DrawableRes imageRes: Int, name: String) {
        findViewById<ImageView>(R.id.passbase_choose_country_top_icon).setImageResource(imageRes)
        findViewById<TextView>(R.id.passbase_choose_country_top_text).text = name
    }

    override fun setProgressValue(fromProgress: Int?, toProgress: Int?) {
        APILog().addToFileLog("CountryScreen setProgressValue from $fromProgress to $toProgress")
        // Null bounds are passed on to setNewProgress as they are.
        findViewById<ProgressBar>(R.id.passbase_choose_country_progress).setNewProgress(fromProgress, toProgress)
    }

    override fun setCustomization() {
        APILog().addToFileLog("CountryScreen setCustomization")
        Customizer.setCustomize(this)
        // The start animation runs after the customization has been applied.
        router.showAnimationAfterStartAnimation(this, R.id.passbase_choose_country_parent)
    }

    override fun setGlobalLanguage() {
        // Applies whatever language is currently stored globally, which may have been changed on
        // an earlier screen.
        Translate.setLocale(this, globalLanguage)
    }

    override fun onBackPressed() {
        APILog().addToFileLog("CountryScreen onBackPressed called")
        // When the router refuses, the press is ignored: the screen stays and the step does not
        // change. backStep runs before super.onBackPressed(), so the router has already updated
        // its step when the activity finishes.
        if (router.getTryOnBackPressed()) {
            router.backStep(TAG)
            super.onBackPressed()
            // Reverse slide, the opposite of the slide_in/slide_out used on entry.
            overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        }
    }

    override fun addActivityToFinishFlow() {
        router.addActivity(this)
    }

    companion object {
        /**
         * Used both for the start-screen log and as the step name given to backStep.
         */
        const val TAG = "country"

        private const val INTENT_KEY_ACCEPTED_COUNTRIES = "INTENT_KEY_ACCEPTED_COUNTRIES"

        /**
         * acceptedCountries are the country codes the step accepts; empty accepts all. A null
         * context starts nothing.
         */
        fun start(context: Context?, acceptedCountries: Array<String>) {
            // The codes are sent in the intent under a key private to this class, and onCreate
            // reads them back.
            context?.startActivity(Intent(context, CountryScreen::class.java).apply {
                putExtra(INTENT_KEY_ACCEPTED_COUNTRIES, acceptedCountries)
            })
        }
    }
}
