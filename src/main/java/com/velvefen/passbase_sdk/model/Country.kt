package com.velvefen.passbase_sdk.model

import android.content.Context
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.extension.toLowerCaseDefault
import java.io.ByteArrayOutputStream
import java.io.IOException
import org.json.JSONArray

/**
 * Represents a country object
 *
 *
 * name country name
 *
 *
 * getCode() 2 letter country code, i.e., "en"
 *
 *
 * getIconRes() (optional) icon as drawable resource id
 *
 */
internal class Country(val name: String, val code: String, var iconRes: Int = 0, var isAvailable: Boolean = true) {

    override fun toString(): String {
        return name
    }

    companion object {

        /**
         * Gets countries from bundled raw file
         *
         *
         * returns list of supported countries as Country objects
         */
        fun getCountryFromRaw(context: Context): List<Country> {
            val inputStream = context.resources.openRawResource(R.raw.countries)
            var jsonArray: JSONArray? = null
            var outputStream: ByteArrayOutputStream? = null

            try {
                // The buffer size comes from available(), and one read() call fills it. Nothing
                // loops to collect further bytes.
                var i: Int = inputStream.available()
                val buffer = ByteArray(i)
                inputStream.read(buffer)
                outputStream = ByteArrayOutputStream()
                outputStream.write(buffer)
                outputStream.close()
                inputStream.close()
            } catch (e: IOException) {
                // Read errors are only logged. Parsing still goes ahead, and the list stays empty
                // if the text is not a JSON array.
                APILog().sendMessage(
                    "Country method getCountryFromRaw ${e.message}", APILog.APILogType.ERROR
                )
            }

            val list = mutableListOf<Country>()
            // yields "null" when reading failed
            val jsonString = outputStream.toString()

            try {
                jsonArray = JSONArray(jsonString)
                // An empty array leaves the list empty, so callers may receive no countries.
                if (jsonArray.length() > 0) {
                    for (i in 0 until jsonArray.length()) {
                        val countryObj = jsonArray.getJSONObject(i)
                        val name = countryObj.getString("name")

                        // The code is passed through toLowerCaseDefault on both sides of any
                        // comparison with it.
                        val code = countryObj.getString("code").toLowerCaseDefault()
                        // iconRes stays 0 and isAvailable stays true. The file only supplies name
                        // and code.
                        val country = Country(name, code)
                        list.add(country)
                    }
                }
            } catch (e: IOException) {
                // Only IOException is handled here.
                APILog().sendMessage(
                    "error when parsing country raw. ${e.message}", APILog.APILogType.ERROR
                )
            }

            return list
        }
    }
}
