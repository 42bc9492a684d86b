// Stand-in for the document-scanner SDK, which no package registry serves: points found on a frame,
// handed to the overlay views. It carries nothing here.
package com.microblink.metadata.detection.points;

public class DisplayablePointsDetection {
}
