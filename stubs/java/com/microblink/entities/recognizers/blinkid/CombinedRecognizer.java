// Stand-in for the document-scanner SDK, which no package registry serves: a recognizer that reads
// both sides of a document into one result.
package com.microblink.entities.recognizers.blinkid;

public interface CombinedRecognizer {
    CombinedResult getCombinedResult();
}
