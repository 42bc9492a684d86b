// Stand-in for the document-scanner SDK, which no package registry serves: a camera frame. It holds
// a Bitmap, or none when the camera gave no frame.
package com.microblink.image;

import android.graphics.Bitmap;

public class Image {

    private final Bitmap bitmap;

    /** @param bitmap null for a camera that gave no frame */
    public Image(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The frame, or null when there is none. */
    public Bitmap convertToBitmap() {
        return bitmap;
    }
}
