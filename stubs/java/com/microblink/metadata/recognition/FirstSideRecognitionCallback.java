// Stand-in for the document-scanner SDK, which no package registry serves: told when the front of a
// two-sided document has been read. Unlicensed, nothing here calls it.
package com.microblink.metadata.recognition;

public interface FirstSideRecognitionCallback {
    void onFirstSideRecognitionFinished();
}
