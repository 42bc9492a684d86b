// Stand-in for the document-scanner SDK, which no package registry serves: the camera view that
// runs the recognizers. There is no camera: create/start/resume/pause/stop/destroy only track the
// state, and resume "starts the preview" by posting onCameraPreviewStarted() to the main looper.
// The SDK is unlicensed, so scanning recognizes nothing and this view never reports a recognition
// (no onScanningDone, no first-side callback). There is no torch. captureHighResImage answers on
// the main thread with the next frame read from the image files named by the system property
// "sdk.scanner.frames" (paths separated by File.pathSeparator, taken in turn, starting again after
// the last); with no such setting, or a file that cannot be read, the frame holds no bitmap.
package com.microblink.view.recognition;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.microblink.MicroblinkSDK;
import com.microblink.entities.recognizers.RecognizerBundle;
import com.microblink.hardware.SuccessCallback;
import com.microblink.hardware.camera.CameraType;
import com.microblink.hardware.orientation.Orientation;
import com.microblink.image.Image;
import com.microblink.image.highres.HighResImageWrapper;
import com.microblink.metadata.MetadataCallbacks;
import com.microblink.view.CameraAspectMode;
import com.microblink.view.CameraEventsListener;
import com.microblink.view.OrientationAllowedListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class RecognizerRunnerView extends FrameLayout {

    /** JVM system property naming the frame files, separated by File.pathSeparator. */
    public static final String FRAMES_PROPERTY = "sdk.scanner.frames";

    private static final String TAG = "RecognizerRunnerView";

    private enum State { DESTROYED, CREATED, STARTED, RESUMED }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable previewStarted = this::onPreviewStarted;

    private State state = State.DESTROYED;
    private boolean previewRunning;
    private boolean scanningPaused;
    private int nextFrame;

    private boolean forceUseLegacyCamera;
    private RecognizerBundle recognizerBundle;
    private CameraType cameraType;
    private CameraAspectMode aspectMode;
    private ScanResultListener scanResultListener;
    private CameraEventsListener cameraEventsListener;
    private Orientation initialOrientation;
    private boolean pinchToZoomAllowed;
    private boolean highResFrameCaptureEnabled;
    private OrientationAllowedListener orientationAllowedListener;
    private MetadataCallbacks metadataCallbacks;
    private Configuration configuration;
    private RectF[] meteringAreas;

    public RecognizerRunnerView(Context context) {
        super(context);
    }

    public RecognizerRunnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setForceUseLegacyCamera(boolean forceUseLegacyCamera) {
        this.forceUseLegacyCamera = forceUseLegacyCamera;
    }

    public void setRecognizerBundle(RecognizerBundle recognizerBundle) {
        this.recognizerBundle = recognizerBundle;
    }

    /** For tests: the bundle whose recognizers a test fills with a result. */
    public RecognizerBundle getRecognizerBundle() {
        return recognizerBundle;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    public void setAspectMode(CameraAspectMode aspectMode) {
        this.aspectMode = aspectMode;
    }

    public void setScanResultListener(ScanResultListener scanResultListener) {
        this.scanResultListener = scanResultListener;
    }

    public void setCameraEventsListener(CameraEventsListener cameraEventsListener) {
        this.cameraEventsListener = cameraEventsListener;
    }

    public Orientation getInitialOrientation() {
        return initialOrientation;
    }

    public void setInitialOrientation(Orientation initialOrientation) {
        this.initialOrientation = initialOrientation;
    }

    public void setPinchToZoomAllowed(boolean pinchToZoomAllowed) {
        this.pinchToZoomAllowed = pinchToZoomAllowed;
    }

    public void setHighResFrameCaptureEnabled(boolean highResFrameCaptureEnabled) {
        this.highResFrameCaptureEnabled = highResFrameCaptureEnabled;
    }

    public void setOrientationAllowedListener(OrientationAllowedListener orientationAllowedListener) {
        this.orientationAllowedListener = orientationAllowedListener;
    }

    public void setMetadataCallbacks(MetadataCallbacks metadataCallbacks) {
        this.metadataCallbacks = metadataCallbacks;
    }

    public void create() {
        state = State.CREATED;
    }

    public void start() {
        state = State.STARTED;
    }

    /** Starts the preview; onCameraPreviewStarted() follows on the main looper. */
    public void resume() {
        if (state == State.DESTROYED) {
            Log.w(TAG, "resume() before create(): no preview");
            return;
        }
        state = State.RESUMED;
        previewRunning = true;
        mainHandler.removeCallbacks(previewStarted);
        mainHandler.post(previewStarted);
    }

    public void pause() {
        mainHandler.removeCallbacks(previewStarted);
        if (state == State.RESUMED) {
            state = State.STARTED;
        }
        if (previewRunning) {
            previewRunning = false;
            if (cameraEventsListener != null) {
                cameraEventsListener.onCameraPreviewStopped();
            }
        }
    }

    public void stop() {
        if (state != State.DESTROYED) {
            state = State.CREATED;
        }
    }

    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
        previewRunning = false;
        state = State.DESTROYED;
    }

    private void onPreviewStarted() {
        if (previewRunning && cameraEventsListener != null) {
            cameraEventsListener.onCameraPreviewStarted();
        }
    }

    /** The display rotation (a Surface.ROTATION_* value), or 0 when there is no display. */
    @SuppressWarnings("deprecation")
    public int getHostScreenOrientation() {
        Display display = getDisplay();
        if (display == null) {
            WindowManager windowManager =
                    (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            display = windowManager == null ? null : windowManager.getDefaultDisplay();
        }
        return display == null ? 0 : display.getRotation();
    }

    public void addChildView(View view, boolean rotatable) {
        addView(view);
    }

    public void changeConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public boolean isCameraTorchSupported() {
        return false;
    }

    /** There is no torch: the callback, if any, is told it failed. */
    public void setTorchState(boolean on, SuccessCallback callback) {
        if (callback != null) {
            callback.onOperationDone(false);
        }
    }

    public void setMeteringAreas(RectF[] meteringAreas, boolean rotateWithHostOrientation) {
        this.meteringAreas = meteringAreas;
    }

    public void pauseScanning() {
        scanningPaused = true;
    }

    /** Unlicensed, scanning recognizes nothing, so no result is ever reported. */
    public void resumeScanning(boolean resetState) {
        scanningPaused = false;
        if (!MicroblinkSDK.isLicensed()) {
            Log.i(TAG, "Scanning without a licence: nothing will be recognized");
        }
    }

    /** Answers on the main thread with the next frame file, read when this is called. */
    public void captureHighResImage(HighResImageListener listener) {
        final Bitmap frame = readNextFrame();
        if (listener == null) {
            return;
        }
        mainHandler.post(() ->
                listener.onHighResImageAvailable(new HighResImageWrapper(new Image(frame))));
    }

    private Bitmap readNextFrame() {
        List<String> paths = framePaths();
        if (paths.isEmpty()) {
            return null;
        }
        File file = new File(paths.get(nextFrame % paths.size()));
        nextFrame++;
        if (!file.isFile() || !file.canRead()) {
            Log.w(TAG, "Frame file not readable: " + file);
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    private static List<String> framePaths() {
        List<String> paths = new ArrayList<>();
        String setting = System.getProperty(FRAMES_PROPERTY);
        if (setting == null) {
            return paths;
        }
        for (String path : setting.split(Pattern.quote(File.pathSeparator))) {
            if (!path.trim().isEmpty()) {
                paths.add(path.trim());
            }
        }
        return paths;
    }
}
