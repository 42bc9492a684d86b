/*
 * Runs one face-enrollment session. The constructor fetches a session token; on success it
 * launches the ZOOM session with this object as its face-map processor, and otherwise passes the
 * failure to the caller's error callback. When capture ends,
 * processZoomSessionResultWhileZoomWaits cancels any session that did not complete successfully,
 * without calling the server. Otherwise it submits the result, and ServerResultHelpers turns the
 * JSON reply into a next step. That step drives succeed, retry or cancel on the ZOOM callback.
 * isSuccess reports whether that reply meant Succeed.
 */
package com.velvefen.passbase_sdk.zoom_processors;

import android.content.Context;

import com.facetec.zoom.sdk.ZoomCustomization;
import com.facetec.zoom.sdk.ZoomFaceMapProcessor;
import com.facetec.zoom.sdk.ZoomFaceMapResultCallback;
import com.facetec.zoom.sdk.ZoomSessionActivity;
import com.facetec.zoom.sdk.ZoomSessionResult;
import com.facetec.zoom.sdk.ZoomSessionStatus;
import com.velvefen.passbase_sdk.R;
import com.velvefen.passbase_sdk.data.APILog;

import org.json.JSONObject;

public class EnrollmentProcessor extends Processor implements ZoomFaceMapProcessor {
    public static String BUNDLE_NAME = "";
    public static String AUTH_KEY = "";

    private Context context = null;

    ZoomSessionResult latestZoomSessionResult;
    ZoomFaceMapResultCallback zoomFaceMapResultCallback;

    public EnrollmentProcessor(final Context context, final Processor.SessionTokenErrorCallback sessionTokenErrorCallback) {
        this.context = context;
        // Cleared before the token request starts; the success branch below clears it again.
        ZoomGlobalState.isRandomUsernameEnrolled = false;
        NetworkingHelpers.getSessionToken(new NetworkingHelpers.SessionTokenCallback() {
            @Override
            public void onResponse(String sessionToken) {
                // The session starts only after a token arrives, so no ZOOM screen opens when the
                // token request fails.
                ZoomSessionActivity.createAndLaunchZoomSession(context, EnrollmentProcessor.this, sessionToken);
            }

            @Override
            public void onError() {
                sessionTokenErrorCallback.onError();
            }
        });
    }

    /**
     * Starts false and is set to true only in the Succeed branch of the server response handler,
     * so it reads false until the server reply has been handled.
     */
    private boolean _isSuccess = false;
    public boolean isSuccess() {
        return _isSuccess;
    }
    public static Runnable error400Callback = new Runnable() {
        @Override
        public void run() {}
    };

    // Sends the finished session to the server for enrollment and reports the outcome back to ZOOM.
    public void processZoomSessionResultWhileZoomWaits(ZoomSessionResult sessionResult, final ZoomFaceMapResultCallback zoomFaceMapResultCallback) {

        // Save these vars for callback
        latestZoomSessionResult = sessionResult;
        // Keeps the ZOOM callback on the instance; it is set to null again on the cancel path
        // below.
        this.zoomFaceMapResultCallback = zoomFaceMapResultCallback;

        // The zoomFaceMapResultCallback takes 1 of 3 possible results:
        // - zoomFaceMapResultCallback.retry() retries the session.
        // - zoomFaceMapResultCallback.cancel() cancels the session.
        // - zoomFaceMapResultCallback.succeed() finishes the session successfully.

        NetworkingHelpers.cancelPendingRequests();

        // Sessions that did not complete successfully are cancelled without contacting the server.
        if(sessionResult.getStatus() != ZoomSessionStatus.SESSION_COMPLETED_SUCCESSFULLY) {
            zoomFaceMapResultCallback.cancel();
            this.zoomFaceMapResultCallback = null;
            NetworkingHelpers.sendLog("zoom_closed", APILog.APILogType.DEBUG,"");
            return;
        }

        // Submit the session result to the server.
        NetworkingHelpers.getEnrollmentResponseFromZoomServer(sessionResult, zoomFaceMapResultCallback, new FaceTecManagedAPICallback() {

            public void onResponse(JSONObject responseJSONObj) {
                UXNextStep nextStep = ServerResultHelpers.getEnrollmentNextStep(responseJSONObj);

                if(nextStep == UXNextStep.Succeed) {
                    _isSuccess = true;

                    // Sets the text ZOOM shows on its result screen before succeed() finishes the
                    // session.
                    ZoomCustomization.overrideResultScreenSuccessMessage = context.getString(R.string.facetec_liveness_passed);
                    ZoomGlobalState.isRandomUsernameEnrolled = false;
                    zoomFaceMapResultCallback.succeed();
                }
                else if(nextStep == UXNextStep.Retry) {
                    zoomFaceMapResultCallback.retry();
                }
                else {
                    // Cancel covers every other next step, including replies the helper could not
                    // parse.
                    zoomFaceMapResultCallback.cancel();
                }
            }
        });
    }
}
