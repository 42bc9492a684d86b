// Stand-in for the face-scan SDK, which no package registry serves: where the session's cancel
// button sits and which image it shows. Values are only kept.
package com.facetec.zoom.sdk;

import android.graphics.Rect;

public class ZoomCancelButtonCustomization {

    public enum ButtonLocation {
        CUSTOM
    }

    /** Drawable resource id; 0 = none. */
    public int customImage;

    private ButtonLocation location;
    private Rect customLocation;

    public void setLocation(ButtonLocation location) {
        this.location = location;
    }

    public void setCustomLocation(Rect customLocation) {
        this.customLocation = customLocation;
    }
}
