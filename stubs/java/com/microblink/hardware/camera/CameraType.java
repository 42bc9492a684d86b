// Stand-in for the document-scanner SDK, which no package registry serves: which camera the view
// would open.
package com.microblink.hardware.camera;

public enum CameraType {
    CAMERA_BACKFACE
}
