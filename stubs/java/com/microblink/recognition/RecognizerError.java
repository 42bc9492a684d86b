// Stand-in for the document-scanner SDK, which no package registry serves: a recognizer error a
// scan screen may be told about. Nothing here raises it.
package com.microblink.recognition;

public class RecognizerError extends RuntimeException {
}
