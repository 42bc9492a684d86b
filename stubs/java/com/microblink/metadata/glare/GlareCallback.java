// Stand-in for the document-scanner SDK, which no package registry serves: told whether glare is on
// the document. Nothing here calls it.
package com.microblink.metadata.glare;

public interface GlareCallback {
    void onGlare(boolean isGlareDetected);
}
