// Stand-in for the document-scanner SDK, which no package registry serves: asked whether the scan
// view may rotate to an orientation.
package com.microblink.view;

import com.microblink.hardware.orientation.Orientation;

public interface OrientationAllowedListener {
    boolean isOrientationAllowed(Orientation orientation);
}
