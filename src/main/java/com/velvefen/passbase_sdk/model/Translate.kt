/*
 * Holds locale and document-title helpers. setLocale logs the language and stores it globally. It
 * then rewrites the configuration of the context's resources, so later string lookups through
 * those resources use that language. getDocTitleString picks the scan-prompt string resource for a
 * document type and side.
 */
package com.velvefen.passbase_sdk.model

import android.content.Context

import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.setGlobalLanguage
import com.velvefen.passbase_sdk.extension.toLowerCaseDefault

import java.util.Locale

class Translate {
    companion object {
        internal fun setLocale(context: Context, language: String) {
            APILog().addToFileLog("Translate setLocale $language")
            setGlobalLanguage(language)
            val dm = context.resources.displayMetrics
            val conf = context.resources.configuration
            // The language code is lower-cased before the Locale is built, so "DE" becomes "de".
            conf.setLocale(Locale(language.toLowerCaseDefault()))
            context.resources.updateConfiguration(conf, dm)
        }

        /**
         * Both sides are lower-cased, so "passport" and "Passport" match the same branch. Only
         * two-sided documents use isFront. An unrecognised id returns null.
         */
        internal fun getDocTitleString(docId: String, isFront: Boolean): Int? = when (docId.toLowerCaseDefault()) {
            "PASSPORT".toLowerCaseDefault() -> R.string.scanPassport
            "DRIVERS_LICENSE".toLowerCaseDefault() -> if (isFront) R.string.scanDriversLicenseFront else R.string.scanDriversLicenseBack
            "NATIONAL_ID_CARD".toLowerCaseDefault() -> if (isFront) R.string.scanNationalIDFront else R.string.scanNationalIDBack
            "HEALTH_INSURANCE_CARD".toLowerCaseDefault() -> if (isFront) R.string.scanHealthInsuranceFront else R.string.scanHealthInsuranceBack
            "PROOF_OF_ADDRESS".toLowerCaseDefault() -> R.string.scanProofOfAddress
            else -> null
        }
    }
}
