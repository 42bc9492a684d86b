package com.velvefen.passbase_sdk.zoom_processors;

import org.json.JSONObject;

/**
 * Receives the enrollment server's answer, on the main thread.
 */
public interface FaceTecManagedAPICallback {
    void onResponse(JSONObject responseJSONObj);
}
