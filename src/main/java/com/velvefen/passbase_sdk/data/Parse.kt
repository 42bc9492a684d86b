/*
 * Turns raw JSON response strings into SDK values: settings become an APICustomization plus shared
 * log and organization fields, the verification list becomes MappedSteps, and single fields give
 * the identity access key, the authentication flag, feature flags and challenge parameters. Each
 * method takes the body as a nullable string and builds its own JSONObject from it, so the methods
 * share no parsing state and can be called in any order. Most methods catch parse errors and fall
 * back to null, false or a default object; getFeatures and parseChallengeResponse have no catch,
 * so malformed JSON reaches their caller as an exception.
 */
package com.velvefen.passbase_sdk.data

import android.graphics.Color
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.extension.fromHEXtoColorInt
import com.velvefen.passbase_sdk.extension.getBool
import com.velvefen.passbase_sdk.extension.getDbl
import com.velvefen.passbase_sdk.extension.getObject
import com.velvefen.passbase_sdk.extension.getStr
import com.velvefen.passbase_sdk.extension.toLowerCaseDefault
import com.velvefen.passbase_sdk.model.ChallengeParameters
import com.velvefen.passbase_sdk.model.Features
import com.velvefen.passbase_sdk.model.Font
import com.velvefen.passbase_sdk.model.GetChallengeResponse
import com.velvefen.passbase_sdk.router.MappedSteps
import org.json.JSONObject

internal class Parse {
    companion object {
        /**
         * Features, id, slug and environment are written into APILog's companion and organization
         * into apiData before customizations are read, so these writes remain even when a later
         * step throws, and the returned object keeps whatever fields were set before the failure.
         */
        fun getAPICustomization(jsonInString: String?): APICustomization {
            val result = APICustomization()
            try {
                // A null body becomes an empty string, which JSONObject rejects; that exception is
                // logged below and the default APICustomization is returned.
                val obj = JSONObject(jsonInString ?: "")
                APILog.Companion.features = obj.getObject("features")
                APILog().sendMessage(
                    "GET /settings features",
                    APILog.APILogType.DEBUG,
                    APILog.Companion.features
                )
                APILog.Companion.projectId = obj.getStr("id")
                APILog.Companion.slug = obj.getStr("slug")
                APILog.Companion.environment = obj.getStr("environment")
                apiData.organization = obj.getStr("organization")
                if (obj.has("customizations")) {
                    val cust = obj.getJSONObject("customizations")
                    result.mainColor = cust.getStr("accent_color")?.fromHEXtoColorInt()

                    // Three named presets map to fixed RGB colours; any other value, for example
                    // "#FF0000", goes through fromHEXtoColorInt, and a missing key gives null.
                    result.buttonColor = when (cust.getStr("button_color")) {
                        "dark-blue" -> Color.rgb(28, 83, 127)
                        "mint" -> Color.rgb(33, 196, 190)
                        "white" -> Color.WHITE
                        else -> cust.getStr("button_color")?.fromHEXtoColorInt()
                    }

                    // The name is lowercased before matching against the Font constants; an
                    // unknown or missing font sets fontFamilyId to null.
                    when (cust.getStr("font_family")?.toLowerCaseDefault()) {
                        Font.exo -> result.fontFamilyId = R.font.exo2_regular
                        Font.open -> result.fontFamilyId = R.font.opensans_regular
                        Font.lato -> result.fontFamilyId = R.font.lato_regular
                        Font.libreBaskerville -> result.fontFamilyId =
                            R.font.libre_baskerville_regular
                        Font.arial -> result.fontFamilyId = R.font.arial
                        else -> result.fontFamilyId = null
                    }
                }
            } catch (e: Exception) {
                APILog().sendMessage(
                    "Parse getAPICustomization error " + e.message + ' ' + jsonInString,
                    APILog.APILogType.ERROR
                )
            }
            return result
        }

        fun getSteps(jsonInString: String?): MappedSteps? {
            // A null body returns null without logging, unlike a parse error, which is logged.
            if (jsonInString == null) return null
            var steps = MappedSteps()
            try {
                val obj = JSONObject(jsonInString)
                val stepsArr = obj.getJSONArray("verification_steps")
                for (i in 0 until stepsArr.length()) {
                    val item = stepsArr.getJSONObject(i)
                    val step = item.getStr("step") ?: ""
                    var docs: ArrayList<String> = ArrayList()
                    // Absent or JSON-null resource_types leaves docs empty; null or empty entries
                    // are dropped, so ["passport", ""] yields [passport].
                    if (item.has("resource_types") && !item.isNull("resource_types")) {
                        val docsArr = item.getJSONArray("resource_types")
                        for (j in 0 until docsArr.length()) {
                            val doc = docsArr.getStr(j)
                            if (doc != null && doc.isNotEmpty()) docs.add(doc)
                        }
                    }
                    // An item is skipped only when both its step name and its documents are empty;
                    // a step with documents but no name is stored under the empty key.
                    if (step == "" && docs.isEmpty()) continue
                    steps.apiStep[step] = docs
                }
            } catch (e: Exception) {
                APILog().sendMessage(
                    "Parse getSteps error " + e.message + ' ' + jsonInString,
                    APILog.APILogType.ERROR
                )
                // Any failure discards the steps built so far and returns null rather than a
                // partial result.
                return null
            }
            return steps
        }

        fun getIdentityAccessKey(jsonInString: String?): String? {
            var result: String? = null
            // A top-level identity_access_key is tried first, and identity_access.key is used when
            // that is missing or empty.
            if (jsonInString == null || jsonInString.isEmpty()) return result
            try {
                result = JSONObject(jsonInString).getStr("identity_access_key")
            } catch (e: Exception) {
            }
            if (result == null || result.isEmpty()) {
                try {
                    result = JSONObject(jsonInString).getObject("identity_access")?.let {
                        it.getStr("key")
                    }
                } catch (e: Exception) {
                    result = null
                }
            }
            // The literal text "null" is treated as no key.
            return if (result == "null") null else result
        }

        fun canBeAuthenticated(jsonInString: String?): Boolean {
            var result = false
            if (jsonInString == null || jsonInString.isEmpty()) return result
            try {
                // True only when can_be_authenticated is present and true; parse errors are
                // swallowed and give false.
                result =
                    JSONObject(jsonInString).getBool("can_be_authenticated", false) == true
            } catch (e: Exception) {
            }
            return result
        }

        fun isIdentityStatusExist(jsonInString: String?): Boolean {
            var result = false
            if (jsonInString == null || jsonInString.isEmpty()) return result
            try {
                // Only the presence of a status key inside identity_access is tested, whatever its
                // value.
                result =
                    JSONObject(jsonInString).getObject("identity_access")?.has("status") == true
            } catch (e: Exception) {
            }
            return result
        }

        fun getFeatures(jsonInString: String?): Features {
            return if (jsonInString != null && jsonInString.isNotEmpty()) {
                val featuresJsonObject = JSONObject(jsonInString).getObject("features")
                if (featuresJsonObject != null) {
                    val liveness = featuresJsonObject.getBool("liveness", false)
                    // The facematch flag becomes the second Features argument; each missing flag
                    // defaults to false.
                    val reAuth = featuresJsonObject.getBool("facematch", false)
                    Features(liveness, reAuth)
                } else {
                    Features(false, false)
                }
            } else {
                Features(false, false)
            }
        }

        fun parseChallengeResponse(jsonInString: String?): GetChallengeResponse {
            // The body is reparsed for this check and for each field read; the challenge is built
            // only when a parameters object exists, otherwise id, type and parameters are all
            // null.
            return if (jsonInString != null && jsonInString.isNotEmpty() && JSONObject(jsonInString).getObject("parameters") != null
            ) {
                val challengeId = JSONObject(jsonInString).getStr("id")
                val type = JSONObject(jsonInString).getStr("type")
                JSONObject(jsonInString).getDbl("duration")
                val parameters = JSONObject(jsonInString).getObject("parameters")
                val distance = parameters?.let { it.getStr("distance") }
                // JSONObject.getInt throws when timeout is missing or not numeric, and nothing in
                // this method catches it.
                val timeout = parameters?.getInt("timeout")
                val validationDuration = parameters?.let { it.getDbl("validation_duration") }
                GetChallengeResponse(
                    challengeId,
                    type,
                    ChallengeParameters(distance, timeout, validationDuration)
                )
            } else {
                GetChallengeResponse(null, null, null)
            }
        }
    }
}
