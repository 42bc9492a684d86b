// Stand-in for the document-scanner SDK, which no package registry serves: a view that would draw
// points found on the document (radius in px, colour as ARGB). It draws nothing.
package com.microblink.view.viewfinder.points;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PointSetView extends View {

    private final int pointRadius;
    private final int pointColor;
    private int hostOrientation;

    public PointSetView(Context context, AttributeSet attrs, int hostOrientation, int pointRadius,
                        int pointColor) {
        super(context, attrs);
        this.hostOrientation = hostOrientation;
        this.pointRadius = pointRadius;
        this.pointColor = pointColor;
    }

    public void clearDisplayedContent() {
        invalidate();
    }

    public void setHostActivityOrientation(int hostOrientation) {
        this.hostOrientation = hostOrientation;
    }
}
