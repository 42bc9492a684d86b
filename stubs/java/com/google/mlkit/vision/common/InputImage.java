// A stand-in for the face detector's input image: the served one needs the detector library's
// runtime to be initialized. It holds the camera frame it is given; the detector stand-in reads
// its faces from a track instead of the pixels (see FaceDetector).
package com.google.mlkit.vision.common;

import android.graphics.ImageFormat;

public class InputImage {
    public static final int IMAGE_FORMAT_NV21 = ImageFormat.NV21;

    private final byte[] bytes;
    private final int width;
    private final int height;
    private final int rotationDegrees;
    private final int format;

    private InputImage(byte[] bytes, int width, int height, int rotationDegrees, int format) {
        this.bytes = bytes;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
        this.format = format;
    }

    public static InputImage fromByteArray(byte[] bytes, int width, int height, int rotationDegrees, int format) {
        return new InputImage(bytes, width, height, rotationDegrees, format);
    }
}
