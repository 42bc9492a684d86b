package com.velvefen.passbase_sdk.zoom_processors;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.facetec.zoom.sdk.ZoomFaceMapResultCallback;
import com.facetec.zoom.sdk.ZoomSessionResult;
import com.velvefen.passbase_sdk.data.API;
import com.velvefen.passbase_sdk.data.APILog;
import com.velvefen.passbase_sdk.data.GlobalsKt;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Talks to the face-scan server: session tokens and enrollment. The server is API.HOST; paths are
 * appended to it as they are.
 * Every callback runs on the main thread. A call cancelled by cancelPendingRequests calls nothing.
 */
public class NetworkingHelpers {

    public interface SessionTokenCallback {
        void onResponse(String sessionToken);

        void onError();
    }

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    // Calls still in flight, so cancelPendingRequests can reach them.
    private static final List<Call> pendingCalls = new ArrayList<>();

    private static String baseUrl() {
        String host = API.Companion.getHOST();
        return host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
    }

    // X-API-KEY: the publishable key. X-USER-TOKEN: the identity access token. User-Agent: the host
    // app's bundle name.
    private static Request.Builder request(String path) {
        return new Request.Builder()
                .url(baseUrl() + path)
                .header("X-API-KEY", orEmpty(GlobalsKt.getApiData().getApiKey()))
                .header("X-USER-TOKEN", orEmpty(EnrollmentProcessor.AUTH_KEY))
                .header("User-Agent", orEmpty(EnrollmentProcessor.BUNDLE_NAME));
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Sends the call; the listener gets the HTTP code and body text, or -1 and null if no answer came. */
    private static void send(Request request, final ResponseListener listener) {
        Call call = client.newCall(request);
        synchronized (pendingCalls) {
            pendingCalls.add(call);
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                finish(call, -1, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text = null;
                try (ResponseBody body = response.body()) {
                    text = body == null ? "" : body.string();
                } catch (IOException e) {
                    finish(call, -1, null);
                    return;
                }
                finish(call, response.code(), text);
            }

            private void finish(Call call, final int code, final String text) {
                synchronized (pendingCalls) {
                    pendingCalls.remove(call);
                }
                if (!call.isCanceled()) {
                    onMainThread(() -> listener.onResponse(code, text));
                }
            }
        });
    }

    private interface ResponseListener {
        void onResponse(int code, String text);
    }

    /**
     * GET {base}/facescan/session-token. A 2xx answer {"sessionToken": "..."} gives the token;
     * anything else is an error.
     */
    public static void getSessionToken(final SessionTokenCallback sessionTokenCallback) {
        Request request;
        try {
            request = request("/facescan/session-token").get().build();
        } catch (IllegalArgumentException e) {
            onMainThread(sessionTokenCallback::onError);
            return;
        }
        send(request, (code, text) -> {
            Object token = null;
            if (code >= 200 && code < 300) {
                try {
                    token = new JSONObject(text).opt("sessionToken");
                } catch (JSONException e) {
                    token = null;
                }
            }
            if (token instanceof String && !((String) token).isEmpty()) {
                sessionTokenCallback.onResponse((String) token);
            } else {
                sessionTokenCallback.onError();
            }
        });
    }

    /**
     * POST {base}/facescan/enrollment with the session's face map and first audit-trail image.
     * The answer's JSON goes to the callback whatever the HTTP code; when it has no "meta", one
     * with the HTTP code (-1: no answer) is added, so ServerResultHelpers cancels anything but a
     * real enrollment answer. The session callback is left to the caller.
     */
    public static void getEnrollmentResponseFromZoomServer(ZoomSessionResult zoomSessionResult,
                                                           ZoomFaceMapResultCallback zoomFaceMapResultCallback,
                                                           final FaceTecManagedAPICallback faceTecManagedAPICallback) {
        Request request;
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("sessionId", orEmpty(zoomSessionResult.getSessionId()));
            byte[] faceMap = null;
            String auditTrailImage = "";
            if (zoomSessionResult.getFaceMetrics() != null) {
                faceMap = zoomSessionResult.getFaceMetrics().getFaceMap();
                List<String> auditTrail = zoomSessionResult.getFaceMetrics().getAuditTrailCompressedBase64();
                if (auditTrail != null && !auditTrail.isEmpty()) {
                    auditTrailImage = auditTrail.get(0);
                }
            }
            parameters.put("faceMap", faceMap == null ? "" : Base64.encodeToString(faceMap, Base64.NO_WRAP));
            parameters.put("auditTrailImage", auditTrailImage);
            parameters.put("externalDatabaseRefID", orEmpty(ZoomGlobalState.randomUsername));
            request = request("/facescan/enrollment")
                    .post(RequestBody.create(JSON, parameters.toString()))
                    .build();
        } catch (JSONException | IllegalArgumentException e) {
            onMainThread(() -> faceTecManagedAPICallback.onResponse(withMeta(null, -1)));
            return;
        }
        send(request, (code, text) -> faceTecManagedAPICallback.onResponse(withMeta(text, code)));
    }

    private static JSONObject withMeta(String text, int code) {
        JSONObject response;
        try {
            response = text == null ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            response = new JSONObject();
        }
        try {
            if (!response.has("meta")) {
                response.put("meta", new JSONObject().put("code", code));
            }
        } catch (JSONException e) {
            // put with a non-null key and an int value does not throw
        }
        return response;
    }

    public static void cancelPendingRequests() {
        List<Call> calls;
        synchronized (pendingCalls) {
            calls = new ArrayList<>(pendingCalls);
            pendingCalls.clear();
        }
        for (Call call : calls) {
            call.cancel();
        }
    }

    /**
     * Sends a log line. The JSON text is attached when it parses; other non-empty text is attached
     * as {"text": ...}.
     */
    public static void sendLog(String message, APILog.APILogType type, String json) {
        JSONObject extra = null;
        if (json != null && !json.isEmpty()) {
            try {
                extra = new JSONObject(json);
            } catch (JSONException e) {
                try {
                    extra = new JSONObject().put("text", json);
                } catch (JSONException ignored) {
                    extra = null;
                }
            }
        }
        new APILog().sendMessage(message, type, extra, isSuccessCode -> Unit.INSTANCE, true);
    }
}
