// Stand-in for the face-scan SDK, which no package registry serves: what one session produced.
// ZoomSessionActivity builds it from its input files.
package com.facetec.zoom.sdk;

import java.util.Collections;
import java.util.List;

public class ZoomSessionResult {

    /** The captured face: the face map and the audit-trail images (base64 of JPEG files). */
    public static class FaceMetrics {
        private final byte[] faceMap;
        private final List<String> auditTrailCompressedBase64;

        FaceMetrics(byte[] faceMap, List<String> auditTrailCompressedBase64) {
            this.faceMap = faceMap;
            this.auditTrailCompressedBase64 = Collections.unmodifiableList(auditTrailCompressedBase64);
        }

        public byte[] getFaceMap() {
            return faceMap;
        }

        public List<String> getAuditTrailCompressedBase64() {
            return auditTrailCompressedBase64;
        }
    }

    private final ZoomSessionStatus status;
    private final FaceMetrics faceMetrics;
    private final String sessionId;
    private final int countOfZoomSessionsPerformed;

    ZoomSessionResult(ZoomSessionStatus status, FaceMetrics faceMetrics, String sessionId,
                      int countOfZoomSessionsPerformed) {
        this.status = status;
        this.faceMetrics = faceMetrics;
        this.sessionId = sessionId;
        this.countOfZoomSessionsPerformed = countOfZoomSessionsPerformed;
    }

    /** The same capture with another status (a processor cancel after a successful capture). */
    ZoomSessionResult withStatus(ZoomSessionStatus newStatus) {
        return new ZoomSessionResult(newStatus, faceMetrics, sessionId, countOfZoomSessionsPerformed);
    }

    public ZoomSessionStatus getStatus() {
        return status;
    }

    /** Null when no face map was captured. */
    public FaceMetrics getFaceMetrics() {
        return faceMetrics;
    }

    public String getSessionId() {
        return sessionId;
    }

    /** Captures run in this session, the first one included. */
    public int getCountOfZoomSessionsPerformed() {
        return countOfZoomSessionsPerformed;
    }
}
