// Stand-in for the document-scanner SDK, which no package registry serves: how the camera preview
// would fill the view.
package com.microblink.view;

public enum CameraAspectMode {
    ASPECT_FILL
}
