/*
 * Drives the country-picker step: when the activity reaches ON_CREATE it sets up the screen and
 * builds the country list, then picks a starting country. The list is built from a raw resource,
 * with names translated through system locales for the global language. A short header of
 * preferred countries goes first, followed by every country sorted by name. Only countries with a
 * drawable icon are kept. currentCountryIndex is shared by autoSelectCountry, both setCountry
 * overloads and goToNextScreen, and init must be called first because the lateinit context is only
 * set there.
 */
package com.velvefen.passbase_sdk.ui.country

import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.globalLanguage
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.toLowerCaseDefault
import com.velvefen.passbase_sdk.model.Country
import com.velvefen.passbase_sdk.model.Vibtation
import java.util.Locale

internal class CountryPresenter(
        private val screenView: CountryView
) {
    private lateinit var context: AppCompatActivity
    /**
     * Default header codes; readCountryList reorders or narrows this list, and its final size is
     * how many leading countryList entries are header copies.
     */
    private var headerCountryList = mutableListOf("de", "gb", "us", "fr", "es")

    private var countryList = mutableListOf<Country>()
    /**
     * Index into countryList for the selection; goToNextScreen reads countryList at this index, so
     * the list must be non-empty by then.
     */
    private var currentCountryIndex = 0

    /**
     * Main init method
     */
    fun init(context: AppCompatActivity, acceptedCountries: Array<String>) {
        this.context = context
        // addObserver replays ON_CREATE to an already-created activity, so the setup runs either
        // way, while setGlobalLanguage below runs at once.
        context.lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
            fun start() {
                screenView.apply {
                    setProgressValue(router.getPreviousProgress(), router.getCurrentProgress())
                    initScreen()
                    setCustomization()
                    readCountryList(acceptedCountries)
                }
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun destroy() {
            }
        })
        screenView.setGlobalLanguage()
    }

    /**
     * Go to the next step if the selected country is available
     */
    fun goToNextScreen() {
        // An unavailable selection only logs an error and vibrates twice; the country is not
        // stored and the router is not advanced.
        if (countryList[currentCountryIndex].isAvailable) {
            apiData.country = countryList[currentCountryIndex].code
            router.nextStep()
        } else {
            APILog().apply {
                sendMessage("CountryPresenter.goToNextScreen " +
                        "${countryList[currentCountryIndex].name} isAvailable == ${countryList[currentCountryIndex].isAvailable}",
                        APILog.APILogType.ERROR)
            }
            Vibtation(context).doubleVibrate()
        }
    }

    private fun readCountryList(acceptedCountries: Array<String>) {

        // Moves the global language to the front of the header: "da" prepends "dk" to give
        // dk,de,gb,us,fr,es; "en" moves gb to give gb,de,us,fr,es; "fr" gives fr,de,gb,us,es; and
        // an unlisted code is prepended as is.
        when {
            globalLanguage == "da" -> headerCountryList.apply { add(0, "dk") }
            globalLanguage == "en" -> headerCountryList.apply { remove("gb"); add(0, "gb") }
            !headerCountryList.contains(globalLanguage) -> headerCountryList.apply {
                add(0, globalLanguage)
            }
            headerCountryList.contains(globalLanguage) -> headerCountryList.apply {
                remove(globalLanguage)
                add(0, globalLanguage)
            }
        }

        val countryListFromRes = Country.getCountryFromRaw(context)
        countryList = mutableListOf()

        /**
         * Get list of countries from system locales
         */
        var countryListFromSystem = mutableListOf<Locale>()
        // Setting the process-wide default locale makes displayCountry below return names in the
        // global language.
        Locale.setDefault(Locale.forLanguageTag(globalLanguage))
        for (locale in Locale.getAvailableLocales()) {
            if (locale.displayCountry.isNotEmpty())
                countryListFromSystem.add(locale)
        }

        // Keeps the first locale for each country code, so every resource code has at most one
        // translation source.
        countryListFromSystem = countryListFromSystem
                .distinctBy { it.country.toLowerCaseDefault() }.toMutableList()

        for (countryRes in countryListFromRes) {
            // Falls back to the resource name when no locale matches; the lookup compares against
            // the resource code unchanged, while the stored code is lowercased.
            var translatedName = countryRes.name
            countryListFromSystem.firstOrNull {
                it.country.toLowerCaseDefault() == countryRes.code
            }?.also { translatedName = it.displayCountry }
            countryList.add(Country(translatedName, countryRes.code.toLowerCaseDefault()))
        }

        if (countryList.size > 1)
            countryList.sortBy { it.name }

        // The accepted array is honoured only if its first entry is a known code; for example
        // ["xx","de"] is dropped entirely, which leaves every country unfiltered.
        val newAcceptedCountries = when {
            acceptedCountries.isEmpty() -> arrayOf<String>()
            countryList.any { it.code == acceptedCountries.first() } -> acceptedCountries
            else -> arrayOf<String>()
        }

        /**
         * New list for header
         */
        val newHeaderList = mutableListOf<String>()
        // Keeps header order, not accepted order: with accepted ["us","de"], the header
        // de,gb,us,fr,es becomes de,us.
        if (newAcceptedCountries.isNotEmpty()) {
            /**
             * Keep only header countries that are accepted
             */
            headerCountryList.forEach { country ->
                newAcceptedCountries.forEach { acceptedCountry ->
                    if (acceptedCountry.toLowerCaseDefault() == country.toLowerCaseDefault())
                        newHeaderList.add(country)
                }
            }
            /**
             * Update header list
             */
            headerCountryList = mutableListOf<String>().apply {
                newHeaderList.forEach { add(it) }
            }
        }

        // Inserts each header country at its header position, so the same Country object also
        // stays in its sorted place further down, and a header code with no matching country adds
        // nothing.
        headerCountryList.forEachIndexed { index, country ->
            val countryFromList = run search@{
                var find: Country? = null
                countryList.forEach {
                    if (it.code == country) {
                        find = it
                        return@search find
                    }
                }
                find
            }

            val indexInList = countryList.indexOfFirst { it.code == country }
            if (indexInList >= 0)
                countryFromList?.let { countryList.add(index, it) }
        }

        /**
         * Get icons for countries from resources
         */
        countryList.forEach {
            var code = it.code
            // Android resource names must be valid Java identifiers and "do" is a reserved word,
            // so this flag uses the drawable name do_1.
            if (it.code == "do") code = "do_1"
            it.iconRes =
                    context.resources.getIdentifier(code, "drawable", context.packageName)
        }
        // getIdentifier returns 0 when no drawable exists, so iconless countries are dropped,
        // header copies included.
        countryList = countryList.filter { it.iconRes > 0 }.toMutableList()

        if (newAcceptedCountries.isNotEmpty()) {
            // Header entries share their objects with the body entries, so each availability flag
            // applies to both copies.
            countryList.forEach { listItem ->
                listItem.isAvailable =
                        newAcceptedCountries.find { it == listItem.code } != null
            }
        }

        // Leaves the header block as it is and sorts only the remaining entries by name.
        countryList =
                (countryList.subList(0, headerCountryList.size) +
                        countryList.subList(headerCountryList.size, countryList.size)
                                .sortedBy { it.name })
                        .toMutableList()

        autoSelectCountry()
    }

    private fun autoSelectCountry() {
        var defaultC = globalLanguage
        currentCountryIndex = 0
        // English and both English-speaking country codes default to "us".
        if (defaultC == "en" || defaultC == "us" || defaultC == "gb") defaultC = "us"
        var isSetDefaultC = false
        // The loop does not break, so the last available match wins; if nothing is available the
        // index stays 0.
        countryList.forEachIndexed { index, country ->
            if (defaultC.toLowerCaseDefault() == country.code.toLowerCaseDefault() && country.isAvailable) {
                currentCountryIndex = index
                isSetDefaultC = true
            }
        }
        if (!isSetDefaultC) {
            for (i in 0 until countryList.size) {
                if (countryList[i].isAvailable) {
                    currentCountryIndex = i
                    break
                }
            }
        }
        // The list is delivered 200 ms later on this thread's Looper, and any failure is logged;
        // the top display is set immediately by setCountry below.
        Handler().postDelayed({
            try {
                screenView.setCountryList(countryList, headerCountryList)
            } catch (e: Exception) {
                APILog().sendMessage("CountryPresenter method autoSelectCountry " +
                        "screenView.setCountryList(countryList, headerCountryList) ${e.message}",
                        APILog.APILogType.ERROR)
            }
        }, 200)
        setCountry(currentCountryIndex)
    }

    private fun setCountry(index: Int) {
        // Negative indices are ignored, but there is no upper-bound check.
        if (index < 0) return
        currentCountryIndex = index
        val id = countryList[index].iconRes
        val name = countryList[index].name
        screenView.showCountryInTop(id, name)
    }

    fun setCountry(code: String) {
        // Uses a case-insensitive substring match, so the last code containing the text wins; if
        // nothing matches, the current selection is shown again.
        countryList.forEachIndexed { index, country ->
            if (country.code.contains(code, true))
                currentCountryIndex = index
        }
        setCountry(currentCountryIndex)
    }

    fun searchCountry(typeText: String) {
        if (typeText.isEmpty()) {
            screenView.setCountryList(countryList, headerCountryList)
        } else {
            // Search skips the header copies so that no country appears twice, and it passes a
            // null header list.
            val startIndex = headerCountryList.size
            // Matches are case-insensitive name prefixes, so "ge" keeps Germany and Georgia; the
            // length check keeps substring within range.
            screenView.setCountryList(
                    countryList.subList(startIndex, countryList.size).filter { country ->
                        country.name.length >= typeText.length && country.name
                                .substring(typeText.indices)
                                .equals(typeText, ignoreCase = true)
                    }.toMutableList(), null
            )
        }
    }

    /**
     * Show close confirmation
     */
    fun finish() {
        // Closing only asks the router for confirmation and does not finish the activity here.
        router.closeConfirmation()
    }
}
