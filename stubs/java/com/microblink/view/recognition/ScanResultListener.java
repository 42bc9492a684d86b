// Stand-in for the document-scanner SDK, which no package registry serves: told when scanning ends.
// Unlicensed, the view never calls it; tests call the screen's onScanningDone themselves.
package com.microblink.view.recognition;

import com.microblink.recognition.RecognitionSuccessType;

public interface ScanResultListener {
    void onScanningDone(RecognitionSuccessType recognitionSuccessType);

    /** Does nothing unless overridden. */
    default void onUnrecoverableError(Throwable throwable) {
    }
}
