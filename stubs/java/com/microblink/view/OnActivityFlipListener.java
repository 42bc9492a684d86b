// Stand-in for the document-scanner SDK, which no package registry serves: told when the host
// activity turned upside down.
package com.microblink.view;

public interface OnActivityFlipListener {
    void onActivityFlip();
}
