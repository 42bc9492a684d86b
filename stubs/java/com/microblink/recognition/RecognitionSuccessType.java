// Stand-in for the document-scanner SDK, which no package registry serves: the outcome passed to
// ScanResultListener.onScanningDone. Nothing here reports one; tests pass SUCCESSFUL to the screen
// themselves.
package com.microblink.recognition;

public enum RecognitionSuccessType {
    UNSUCCESSFUL,
    SUCCESSFUL
}
