// Stand-in for the face-scan SDK, which no package registry serves: how a processor ends the
// session it was handed (see ZoomSessionActivity).
package com.facetec.zoom.sdk;

public interface ZoomFaceMapResultCallback {
    /** Ends the session as a success. */
    void succeed();

    /** Runs the capture again (a bounded number of times, then cancels). */
    void retry();

    /** Ends the session without success. */
    void cancel();
}
