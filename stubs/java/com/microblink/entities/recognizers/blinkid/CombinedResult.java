// Stand-in for the document-scanner SDK, which no package registry serves: a result read from both
// sides of a document.
package com.microblink.entities.recognizers.blinkid;

public interface CombinedResult {
    DataMatchResult getDocumentDataMatch();
}
