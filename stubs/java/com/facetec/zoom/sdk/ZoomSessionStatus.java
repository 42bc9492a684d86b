// Stand-in for the face-scan SDK, which no package registry serves: how a session ended.
package com.facetec.zoom.sdk;

public enum ZoomSessionStatus {
    /** A face map was captured. */
    SESSION_COMPLETED_SUCCESSFULLY,
    USER_CANCELLED,
    USER_CANCELLED_VIA_HARDWARE_BUTTON,
    /** No camera input: the session setting is unset or names no directory. */
    CAMERA_INITIALIZATION_ISSUE,
    /** The input directory holds no face map: no face was captured in time. */
    TIMEOUT,
    /** A face map was captured, but the processor cancelled the session (e.g. the server refused it). */
    PROCESSOR_CANCELLED
}
