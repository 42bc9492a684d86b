// A stand-in for a face detector that no registry serves. A face detector would outgrow its
// callers, so its faces come from a track of landmark positions in an input file that the JVM
// system property "sdk.facetrack" names, one entry a frame.
//
// Track format: one line per frame, either empty (no face in that frame) or six numbers
//   noseX,noseY,leftEyeX,leftEyeY,rightEyeX,rightEyeY
// in pixels of the upright frame (the camera frame turned by its rotationDegrees). Each process()
// call takes the next line; after the last line the last entry holds for every later frame. With
// the property unset, no frame has a face.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FaceDetector implements Closeable {

    private final List<String> track;
    private int nextEntry = 0;

    FaceDetector(String trackPath) {
        if (trackPath == null || trackPath.isEmpty()) {
            track = Collections.emptyList();
            return;
        }
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(trackPath), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the face track " + trackPath, e);
        }
        track = lines;
    }

    /**
     * Finds the faces in one camera frame: a task that has them. The frame's pixels are not read:
     * the faces are the track's next entry.
     */
    public synchronized Task<List<Face>> process(InputImage image) {
        List<Face> faces = Collections.emptyList();
        if (!track.isEmpty()) {
            int index = Math.min(nextEntry, track.size() - 1);
            nextEntry = Math.min(nextEntry + 1, track.size());
            faces = parse(track.get(index).trim(), index + 1);
        }
        return Tasks.forResult(faces);
    }

    @Override
    public void close() {
    }

    private static List<Face> parse(String entry, int lineNumber) {
        if (entry.isEmpty()) {
            return Collections.emptyList();
        }
        String[] parts = entry.split(",");
        if (parts.length != 6) {
            throw new IllegalArgumentException("Face track line " + lineNumber
                    + ": expected noseX,noseY,leftEyeX,leftEyeY,rightEyeX,rightEyeY but got \"" + entry + "\"");
        }
        float[] coordinates = new float[6];
        for (int i = 0; i < 6; i++) {
            try {
                coordinates[i] = Float.parseFloat(parts[i].trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Face track line " + lineNumber + ": not a number: " + parts[i], e);
            }
        }
        List<FaceLandmark> landmarks = new ArrayList<>(Arrays.asList(
                new FaceLandmark(FaceLandmark.NOSE_BASE, new PointF(coordinates[0], coordinates[1])),
                new FaceLandmark(FaceLandmark.LEFT_EYE, new PointF(coordinates[2], coordinates[3])),
                new FaceLandmark(FaceLandmark.RIGHT_EYE, new PointF(coordinates[4], coordinates[5]))));
        return Collections.singletonList(new Face(landmarks));
    }
}
