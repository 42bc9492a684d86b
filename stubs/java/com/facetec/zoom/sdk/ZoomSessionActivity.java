// Stand-in for the face-scan SDK, which no package registry serves: the camera session screen.
// It has no camera. It reads one capture from the files in the directory that the system property
// "sdk.facescan.session" names:
//   facemap.bin  the face map bytes; without it the capture fails with TIMEOUT
//   audit*.jpg   audit-trail images, delivered as base64 of the file bytes, in file-name order
//   status       optional: the name of a ZoomSessionStatus other than SESSION_COMPLETED_SUCCESSFULLY,
//                reported instead of a capture (e.g. USER_CANCELLED)
// Property unset or no such directory: CAMERA_INITIALIZATION_ISSUE.
// The capture goes to the processor; its succeed()/retry()/cancel() end or rerun the session.
// Only reachable by calling createAndLaunchZoomSession: nothing here checks or needs a licence.
package com.facetec.zoom.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ZoomSessionActivity extends Activity {

    /** System property naming the directory that holds the session's input files. */
    public static final String SESSION_INPUT_PROPERTY = "sdk.facescan.session";
    /** Request code of startActivityForResult when the launching context is an Activity. */
    public static final int REQUEST_CODE = 1011;
    /** Captures per session: a retry() past this many ends the session as cancel(). */
    public static final int MAX_SESSIONS = 3;

    private static final String EXTRA_LAUNCH_ID = "com.facetec.zoom.sdk.LAUNCH_ID";
    private static final String EXTRA_SESSION_ID = "com.facetec.zoom.sdk.SESSION_ID";

    private static final Map<String, ZoomFaceMapProcessor> processors = new ConcurrentHashMap<>();
    private static final Map<String, ZoomSessionResult> results = new ConcurrentHashMap<>();

    private ZoomFaceMapProcessor processor;
    private String launchId;
    private int sessionsPerformed = 0;
    private boolean ended = false;

    /** Remembers the processor and starts the session screen. The token is not checked. */
    public static void createAndLaunchZoomSession(Context context, ZoomFaceMapProcessor processor, String sessionToken) {
        String launchId = UUID.randomUUID().toString();
        processors.put(launchId, processor);
        Intent intent = new Intent(context, ZoomSessionActivity.class).putExtra(EXTRA_LAUNCH_ID, launchId);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** The result of the session that produced this activity result. */
    public static ZoomSessionResult getZoomSessionResultFromActivityResult(Intent data) {
        String sessionId = data == null ? null : data.getStringExtra(EXTRA_SESSION_ID);
        ZoomSessionResult result = sessionId == null ? null : results.get(sessionId);
        // An Intent that no session produced reads as a session the user left.
        return result != null ? result : new ZoomSessionResult(ZoomSessionStatus.USER_CANCELLED, null, null, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchId = getIntent().getStringExtra(EXTRA_LAUNCH_ID);
        processor = launchId == null ? null : processors.get(launchId);
        if (processor == null) {
            ended = true;
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        runSession();
    }

    @Override
    public void onBackPressed() {
        end(RESULT_CANCELED, new ZoomSessionResult(ZoomSessionStatus.USER_CANCELLED_VIA_HARDWARE_BUTTON,
                null, UUID.randomUUID().toString(), sessionsPerformed));
    }

    private void runSession() {
        if (ended) {
            return;
        }
        sessionsPerformed++;
        final ZoomSessionResult result = capture(sessionsPerformed);
        processor.processZoomSessionResultWhileZoomWaits(result, new ZoomFaceMapResultCallback() {
            private boolean answered = false;

            @Override
            public void succeed() {
                if (answer()) {
                    runOnUiThread(() -> end(RESULT_OK, result));
                }
            }

            @Override
            public void retry() {
                if (!answer()) {
                    return;
                }
                if (sessionsPerformed < MAX_SESSIONS) {
                    new Handler(Looper.getMainLooper()).post(ZoomSessionActivity.this::runSession);
                } else {
                    runOnUiThread(() -> end(RESULT_CANCELED, cancelled(result)));
                }
            }

            @Override
            public void cancel() {
                if (answer()) {
                    runOnUiThread(() -> end(RESULT_CANCELED, cancelled(result)));
                }
            }

            /** Each capture takes one answer; later ones are ignored. */
            private synchronized boolean answer() {
                if (answered) {
                    return false;
                }
                answered = true;
                return true;
            }
        });
    }

    /** A cancelled capture that had a face map must not read as a success. */
    private static ZoomSessionResult cancelled(ZoomSessionResult result) {
        return result.getStatus() == ZoomSessionStatus.SESSION_COMPLETED_SUCCESSFULLY
                ? result.withStatus(ZoomSessionStatus.PROCESSOR_CANCELLED) : result;
    }

    private void end(int resultCode, ZoomSessionResult result) {
        if (ended) {
            return;
        }
        ended = true;
        processors.remove(launchId);
        results.put(result.getSessionId(), result);
        setResult(resultCode, new Intent().putExtra(EXTRA_SESSION_ID, result.getSessionId()));
        finish();
    }

    /** Builds one capture from the input directory. */
    private static ZoomSessionResult capture(int count) {
        String sessionId = UUID.randomUUID().toString();
        String input = System.getProperty(SESSION_INPUT_PROPERTY);
        File dir = input == null || input.isEmpty() ? null : new File(input);
        if (dir == null || !dir.isDirectory()) {
            return new ZoomSessionResult(ZoomSessionStatus.CAMERA_INITIALIZATION_ISSUE, null, sessionId, count);
        }
        try {
            File statusFile = new File(dir, "status");
            if (statusFile.isFile()) {
                String name = new String(Files.readAllBytes(statusFile.toPath()), StandardCharsets.UTF_8).trim();
                ZoomSessionStatus status = ZoomSessionStatus.valueOf(name);
                if (status != ZoomSessionStatus.SESSION_COMPLETED_SUCCESSFULLY) {
                    return new ZoomSessionResult(status, null, sessionId, count);
                }
            }
            File faceMapFile = new File(dir, "facemap.bin");
            if (!faceMapFile.isFile()) {
                return new ZoomSessionResult(ZoomSessionStatus.TIMEOUT, null, sessionId, count);
            }
            byte[] faceMap = Files.readAllBytes(faceMapFile.toPath());
            File[] audits = dir.listFiles((d, name) -> name.startsWith("audit") && name.endsWith(".jpg"));
            List<String> auditTrail = new ArrayList<>();
            if (audits != null) {
                Arrays.sort(audits);
                for (File audit : audits) {
                    auditTrail.add(Base64.encodeToString(Files.readAllBytes(audit.toPath()), Base64.NO_WRAP));
                }
            }
            return new ZoomSessionResult(ZoomSessionStatus.SESSION_COMPLETED_SUCCESSFULLY,
                    new ZoomSessionResult.FaceMetrics(faceMap, auditTrail), sessionId, count);
        } catch (IOException | IllegalArgumentException e) {
            return new ZoomSessionResult(ZoomSessionStatus.CAMERA_INITIALIZATION_ISSUE, null, sessionId, count);
        }
    }
}
