// Stand-in for the document-scanner SDK, which no package registry serves: told about points found
// on a frame. Nothing here calls it.
package com.microblink.metadata.detection.points;

public interface PointsDetectionCallback {
    void onPointsDetection(DisplayablePointsDetection displayablePointsDetection);
}
