// Stand-in for the document-scanner SDK, which no package registry serves: the kind of document
// a machine-readable zone describes.
package com.microblink.entities.recognizers.blinkid.mrtd;

public enum MrtdDocumentType {
    MRTD_TYPE_UNKNOWN,
    MRTD_TYPE_IDENTITY_CARD,
    MRTD_TYPE_PASSPORT
}
