package com.velvefen.passbase_sdk.zoom_processors;

/**
 * State shared by the ZOOM classes. The key fields hold no key: ZoomSDK.initialize gets them
 * unset, and the SDK refuses to initialize without a licence.
 */
public class ZoomGlobalState {
    /**
     * Sent to the enrollment server as externalDatabaseRefID. PreInitZoom sets it to the identity
     * access token.
     */
    public static String randomUsername = null;

    public static String DeviceLicenseKeyIdentifier = null;
    public static String PublicFaceMapEncryptionKey = null;

    public static boolean isRandomUsernameEnrolled = false;
}
