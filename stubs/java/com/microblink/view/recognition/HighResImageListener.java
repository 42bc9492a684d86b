// Stand-in for the document-scanner SDK, which no package registry serves: receives a frame asked
// for with RecognizerRunnerView.captureHighResImage.
package com.microblink.view.recognition;

import com.microblink.image.highres.HighResImageWrapper;

public interface HighResImageListener {
    void onHighResImageAvailable(HighResImageWrapper highResImageWrapper);
}
