// Stand-in for the face-scan SDK, which no package registry serves: the states ZoomSDK.getStatus
// reports. The stand-in never reaches INITIALIZED (see ZoomSDK).
package com.facetec.zoom.sdk;

public enum ZoomSDKStatus {
    NEVER_INITIALIZED,
    INITIALIZED,
    INVALID_DEVICE_KEY_IDENTIFIER
}
