// Stand-in for the document-scanner SDK, which no package registry serves: the overlay that would
// mark detected points. Its view is an empty View; the last detection handed in is only kept.
package com.microblink.view.ocrResult;

import android.content.Context;
import android.view.View;

import com.microblink.hardware.orientation.Orientation;
import com.microblink.metadata.detection.points.DisplayablePointsDetection;

public class OcrResultDotsView {

    private final View view;
    private final Orientation initialOrientation;
    private int hostOrientation;
    private DisplayablePointsDetection detection;

    /** @param initialOrientation may be null */
    public OcrResultDotsView(Context context, int hostOrientation, Orientation initialOrientation) {
        this.view = new View(context);
        this.hostOrientation = hostOrientation;
        this.initialOrientation = initialOrientation;
    }

    public View getView() {
        return view;
    }

    public void addDisplayablePointsDetection(DisplayablePointsDetection detection) {
        this.detection = detection;
    }

    public void clearDisplayedContent() {
        detection = null;
    }

    public void setHostActivityOrientation(int hostOrientation) {
        this.hostOrientation = hostOrientation;
    }
}
