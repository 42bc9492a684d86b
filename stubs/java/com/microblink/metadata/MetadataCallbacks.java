// Stand-in for the document-scanner SDK, which no package registry serves: the callbacks a scan
// view reports detection progress to. It only holds them: unlicensed, the view calls none of them.
package com.microblink.metadata;

import com.microblink.metadata.detection.FailedDetectionCallback;
import com.microblink.metadata.detection.points.PointsDetectionCallback;
import com.microblink.metadata.glare.GlareCallback;
import com.microblink.metadata.recognition.FirstSideRecognitionCallback;

public class MetadataCallbacks {

    private FailedDetectionCallback failedDetectionCallback;
    private GlareCallback glareCallback;
    private PointsDetectionCallback pointsDetectionCallback;
    private FirstSideRecognitionCallback firstSideRecognitionCallback;

    public MetadataCallbacks() {
    }

    public void setFailedDetectionCallback(FailedDetectionCallback failedDetectionCallback) {
        this.failedDetectionCallback = failedDetectionCallback;
    }

    public void setGlareCallback(GlareCallback glareCallback) {
        this.glareCallback = glareCallback;
    }

    public void setPointsDetectionCallback(PointsDetectionCallback pointsDetectionCallback) {
        this.pointsDetectionCallback = pointsDetectionCallback;
    }

    public void setFirstSideRecognitionCallback(FirstSideRecognitionCallback firstSideRecognitionCallback) {
        this.firstSideRecognitionCallback = firstSideRecognitionCallback;
    }
}
