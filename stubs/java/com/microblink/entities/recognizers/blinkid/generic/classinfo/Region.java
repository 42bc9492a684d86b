// Stand-in for the document-scanner SDK, which no package registry serves: the issuing region of
// a document (a few constants; NONE when unknown).
package com.microblink.entities.recognizers.blinkid.generic.classinfo;

public enum Region {
    NONE,
    CALIFORNIA
}
