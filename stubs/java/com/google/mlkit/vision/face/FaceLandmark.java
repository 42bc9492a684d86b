// Stand-in for the face detector's face types, which no package registry serves: one landmark
// (a point on the face) with its type and position in image coordinates.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

public class FaceLandmark {
    public static final int NOSE_BASE = 1;
    public static final int LEFT_EYE = 2;
    public static final int RIGHT_EYE = 3;

    private final int landmarkType;
    private final PointF position;

    public FaceLandmark(int landmarkType, PointF position) {
        this.landmarkType = landmarkType;
        this.position = position;
    }

    public int getLandmarkType() {
        return landmarkType;
    }

    public PointF getPosition() {
        return position;
    }
}
