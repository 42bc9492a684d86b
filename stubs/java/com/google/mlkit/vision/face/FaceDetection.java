// A stand-in for a face detector that no registry serves. A face detector would outgrow its
// callers, so its faces come from a track of landmark positions in an input file that the JVM
// system property "sdk.facetrack" names, one entry a frame (see FaceDetector).
package com.google.mlkit.vision.face;

public final class FaceDetection {

    private FaceDetection() {
    }

    /** A new detector that starts at the top of the track. */
    public static FaceDetector getClient() {
        return new FaceDetector(System.getProperty("sdk.facetrack"));
    }
}
