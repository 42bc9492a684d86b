// Stand-in for the document-scanner SDK, which no package registry serves: whether the data read on
// both sides of a document agree.
package com.microblink.entities.recognizers.blinkid;

public enum DataMatchResult {
    NotPerformed,
    Failed,
    Success
}
