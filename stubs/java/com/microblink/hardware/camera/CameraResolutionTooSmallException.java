// Stand-in for the document-scanner SDK, which no package registry serves: a camera error a scan
// screen may be told about. Nothing here raises it.
package com.microblink.hardware.camera;

public class CameraResolutionTooSmallException extends RuntimeException {
}
