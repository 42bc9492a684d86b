// Stand-in for the document-scanner SDK, which no package registry serves: the orientation a scan
// view starts in.
package com.microblink.hardware.orientation;

public enum Orientation {
    ORIENTATION_PORTRAIT
}
