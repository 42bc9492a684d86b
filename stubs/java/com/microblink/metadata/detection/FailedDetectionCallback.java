// Stand-in for the document-scanner SDK, which no package registry serves: told when a document was
// lost from the frame. Nothing here calls it.
package com.microblink.metadata.detection;

public interface FailedDetectionCallback {
    void onDetectionFailed();
}
