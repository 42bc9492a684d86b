// Stand-in for the document-scanner SDK, which no package registry serves: a full-resolution frame
// as delivered to a HighResImageListener.
package com.microblink.image.highres;

import com.microblink.image.Image;

public class HighResImageWrapper {

    private final Image image;

    public HighResImageWrapper(Image image) {
        this.image = image;
    }

    public Image getImage() {
        return image;
    }
}
