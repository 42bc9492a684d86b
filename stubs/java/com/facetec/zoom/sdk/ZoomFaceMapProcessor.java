// Stand-in for the face-scan SDK, which no package registry serves: the app's side of a session,
// handed each finished session result while the session screen waits.
package com.facetec.zoom.sdk;

public interface ZoomFaceMapProcessor {
    void processZoomSessionResultWhileZoomWaits(ZoomSessionResult zoomSessionResult,
                                                ZoomFaceMapResultCallback zoomFaceMapResultCallback);
}
