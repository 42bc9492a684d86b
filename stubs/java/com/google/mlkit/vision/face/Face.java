// Stand-in for the face detector's face types, which no package registry serves: one detected face
// as the landmarks found on it. A detector stand-in builds it with the public constructor.
package com.google.mlkit.vision.face;

import java.util.ArrayList;
import java.util.List;

public class Face {
    private final List<FaceLandmark> landmarks;

    public Face(List<FaceLandmark> landmarks) {
        this.landmarks = new ArrayList<>(landmarks);
    }

    /** The landmark of that type, or null when the face has none. */
    public FaceLandmark getLandmark(int landmarkType) {
        for (FaceLandmark landmark : landmarks) {
            if (landmark.getLandmarkType() == landmarkType) {
                return landmark;
            }
        }
        return null;
    }
}
