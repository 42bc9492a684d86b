// Stand-in for the face-scan SDK, which no package registry serves. The licence stays in force:
// this stand-in holds no licence and validates no key, so initialize() always refuses and the
// status never becomes INITIALIZED. Customizations are only kept.
package com.facetec.zoom.sdk;

import android.content.Context;

public final class ZoomSDK {

    /** Told whether initialize() succeeded. Here it is always told false. */
    public abstract static class InitializeCallback {
        public InitializeCallback() {
        }

        public abstract void onCompletion(boolean successful);
    }

    private static volatile ZoomSDKStatus status = ZoomSDKStatus.NEVER_INITIALIZED;
    private static ZoomCustomization customization;
    private static ZoomCustomization lowLightCustomization;

    private ZoomSDK() {
    }

    /** Refuses whatever key is passed: the status becomes INVALID_DEVICE_KEY_IDENTIFIER. */
    public static void initialize(Context context, String deviceKeyIdentifier, String faceMapEncryptionKey,
                                  InitializeCallback callback) {
        status = ZoomSDKStatus.INVALID_DEVICE_KEY_IDENTIFIER;
        if (callback != null) {
            callback.onCompletion(false);
        }
    }

    public static ZoomSDKStatus getStatus(Context context) {
        return status;
    }

    public static void setCustomization(ZoomCustomization zoomCustomization) {
        customization = zoomCustomization;
    }

    public static void setLowLightCustomization(ZoomCustomization zoomCustomization) {
        lowLightCustomization = zoomCustomization;
    }
}
