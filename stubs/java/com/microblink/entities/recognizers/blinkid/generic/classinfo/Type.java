// Stand-in for the document-scanner SDK, which no package registry serves: the kind of document
// (a few constants; NONE when unknown).
package com.microblink.entities.recognizers.blinkid.generic.classinfo;

public enum Type {
    NONE,
    ID,
    DL
}
