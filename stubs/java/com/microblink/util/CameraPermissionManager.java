// Stand-in for the document-scanner SDK, which no package registry serves: asks for the CAMERA
// permission. While it is not granted it offers an overlay (a TextView asking for the camera; a tap
// asks again); once granted, there is no overlay and a shown one is removed.
package com.microblink.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class CameraPermissionManager {

    private static final int REQUEST_CODE_CAMERA = 0x6d62;

    private final Activity activity;
    private View overlay;

    public CameraPermissionManager(Activity activity) {
        this.activity = activity;
    }

    /** Null when the camera may be used; otherwise the view asking for it. */
    public View getAskPermissionOverlay() {
        if (isCameraPermissionGranted()) {
            return null;
        }
        if (overlay == null) {
            TextView text = new TextView(activity);
            text.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            text.setGravity(Gravity.CENTER);
            text.setBackgroundColor(Color.BLACK);
            text.setTextColor(Color.WHITE);
            text.setText("Allow camera access to scan your document.");
            text.setOnClickListener(v -> askForCameraPermission());
            overlay = text;
        }
        return overlay;
    }

    public void askForCameraPermission() {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
                REQUEST_CODE_CAMERA);
    }

    /** Removes the overlay once the permission has been granted. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE_CAMERA || !isCameraPermissionGranted() || overlay == null) {
            return;
        }
        if (overlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        overlay = null;
    }

    private boolean isCameraPermissionGranted() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }
}
