/*
 * Holds process-wide SDK state as top-level mutable properties: dependency graph, language, theme,
 * customization, router, API data and listener. It also holds fixed tables of languages and
 * document types. Any SDK code can read or replace these, and nothing synchronizes access. The
 * graph must be assigned before its first read. The version getter returns a hardcoded version
 * string, falling back and logging an error when that string is blank.
 */
package com.velvefen.passbase_sdk.data

import com.velvefen.passbase_sdk.PassbaseSDKListener
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.di.ObjectGraph
import com.velvefen.passbase_sdk.model.Document
import com.velvefen.passbase_sdk.model.Theme
import com.velvefen.passbase_sdk.router.Router
import com.velvefen.passbase_sdk.utils.exception_handler.IPassbaseExceptionHandler
import com.velvefen.passbase_sdk.utils.exception_handler.PassbaseExceptioHandler

/**
 * Reading this before assignment throws UninitializedPropertyAccessException.
 */
internal lateinit var graph: ObjectGraph
var globalLanguage: String = "en"
var globalTheme: Theme = Theme.WHITE
var apiCustomization: APICustomization = APICustomization()
var router: Router = Router()
internal var apiData: APIData = APIData()
var globalListener: PassbaseSDKListener? = null

// JVM name apart from the property's own setter, which has the same signature.
@JvmName("changeGlobalLanguage")
fun setGlobalLanguage(language: String) {
    globalLanguage = language
}

/**
 * Created once when this file's properties are initialized, then shared by every caller.
 */
val passbaseExceptionHandler: IPassbaseExceptionHandler = PassbaseExceptioHandler.create()

/**
 * Each entry pairs a display name and flag drawable with the codes that select it. English answers
 * to three codes, so "us" and "gb" map to it as well as "en".
 */
var availableLanguages = mutableListOf(
    Triple("English", R.drawable.gb, arrayOf("en", "us", "gb")),
    Triple("Deutsch", R.drawable.de, arrayOf("de")),
    Triple("Español", R.drawable.es, arrayOf("es")),
    Triple("Français", R.drawable.fr, arrayOf("fr")),
    Triple("Dansk", R.drawable.dk, arrayOf("da")),
    Triple("Русский", R.drawable.ru, arrayOf("ru")),
    Triple("Lietuviškai", R.drawable.lt, arrayOf("lt")),
    Triple("Latviešu", R.drawable.lv, arrayOf("lv")),
    Triple("Polski", R.drawable.pl, arrayOf("pl")),
    Triple("Italian", R.drawable.it, arrayOf("it")),
    Triple("Japanese", R.drawable.jp, arrayOf("ja")),
    Triple("Korean", R.drawable.kr, arrayOf("ko")),
    Triple("Dutch", R.drawable.nl, arrayOf("nl")),
    Triple("Portuguese", R.drawable.pt, arrayOf("pt")),
    Triple("Chinese", R.drawable.cn, arrayOf("zh")))

internal val documents: Array<Document> = arrayOf(
    Document(
        "PASSPORT",
        R.raw.le_passport_dropdown,
        R.raw.le_passport_dropdown,
        false,
        true,
        R.string.PASSPORT,
        true
    ),
    Document(
        "DRIVERS_LICENSE",
        R.raw.le_drivers_license_dropdown,
        R.raw.le_drivers_license_dropdown,
        true,
        false,
        R.string.DRIVERS_LICENSE,
        true
    ),
    Document(
        "NATIONAL_ID_CARD",
        R.raw.le_national_id_dropdown,
        R.raw.le_national_id_dropdown,
        true,
        false,
        R.string.NATIONAL_ID_CARD,
        true
    ),
    Document(
        "HEALTH_INSURANCE_CARD",
        R.raw.le_health_front,
        R.raw.le_health_front,
        true,
        false,
        R.string.HEALTH_INSURANCE_CARD,
        false
    ),
    Document(
        "PROOF_OF_ADDRESS",
        R.raw.le_proof_of_address_front,
        R.raw.le_proof_of_address_front,
        false,
        false,
        R.string.PROOF_OF_ADDRESS,
        false
    )
)
/**
 * Evaluated once at load from the documents array, keeping only entries whose isMainDoc flag is
 * false.
 */
internal val addDocuments = documents.filter { !it.isMainDoc }.toTypedArray()

val SDK_VERSION_NAME: String
    get() {
        // Fallback used when the build version name is missing
        val version = "2.1.7"
        val nativeVersion = "2.1.8"
        val isNotNativeVersionExists = nativeVersion.isEmpty() || nativeVersion.isBlank()
        // Because "2.1.8" is not blank, out becomes "2.1.8". Only a blank value would pick "2.1.7"
        // and send the error log below.
        val out = if (isNotNativeVersionExists) version else nativeVersion

        if (isNotNativeVersionExists) {
            APILog().sendMessage("BuildConfig.VERSION_NAME is empty", APILog.APILogType.ERROR)
        }

        return out
    }
