/*
 * Maps the enrollment server's JSON reply to the next step of the ZOOM session and logs notable
 * outcomes. The first three checks only log. The final if/else alone chooses Succeed, Retry or
 * Cancel.
 */
package com.velvefen.passbase_sdk.zoom_processors;

import com.velvefen.passbase_sdk.data.APILog;

import org.json.JSONException;
import org.json.JSONObject;

class ServerResultHelpers {
    public static UXNextStep getEnrollmentNextStep(JSONObject responseJSONObj) {
        try {
            // A 400 code is only logged here; the final else then returns Cancel for it.
            if(responseJSONObj.getJSONObject("meta").getInt("code") == 400) {
                NetworkingHelpers.sendLog("zoom_liveness_failed", APILog.APILogType.WARNING,"");
            }

            // Example: code 200, isEnrolled true and livenessStatus 1 logs a liveness failure
            // here, then fails both branches below and ends in Cancel.
            if(responseJSONObj.getJSONObject("meta").getInt("code") == 200 && responseJSONObj.getJSONObject("data").getInt("livenessStatus") == 1) {
                NetworkingHelpers.sendLog("zoom_liveness_failed", APILog.APILogType.WARNING,"");
            }

            if(responseJSONObj.getJSONObject("meta").getInt("code") == 200 && responseJSONObj.getJSONObject("data").getBoolean("isEnrolled") && responseJSONObj.getJSONObject("data").getBoolean("isLowQuality")) {
                NetworkingHelpers.sendLog("zoom_low_quality", APILog.APILogType.WARNING,"");
            }

            // Succeed needs all three: code 200, isEnrolled true and livenessStatus 0.
            if(responseJSONObj.getJSONObject("meta").getInt("code") == 200 && responseJSONObj.getJSONObject("data").getBoolean("isEnrolled") && responseJSONObj.getJSONObject("data").getInt("livenessStatus") == 0) {
                NetworkingHelpers.sendLog("zoom_result_success", APILog.APILogType.DEBUG,"");
                return UXNextStep.Succeed;
            }
            else if(responseJSONObj.getJSONObject("meta").getInt("code") == 200 && !responseJSONObj.getJSONObject("data").getBoolean("isEnrolled")) {
                NetworkingHelpers.sendLog("zoom_retry", APILog.APILogType.WARNING, responseJSONObj.toString());
                return UXNextStep.Retry;
            }
            else {
                NetworkingHelpers.sendLog("zoom_cancel", APILog.APILogType.DEBUG, responseJSONObj.toString());
                return UXNextStep.Cancel;
            }
        }
        catch(JSONException e) {
            // A missing meta or data key, or a value that cannot be read as the needed type,
            // throws and ends in Cancel.
            NetworkingHelpers.sendLog("zoom_cancel", APILog.APILogType.DEBUG, responseJSONObj.toString());
            return UXNextStep.Cancel;
        }
    }
}
