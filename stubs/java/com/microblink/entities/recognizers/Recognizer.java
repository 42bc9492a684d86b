// Stand-in for the document-scanner SDK, which no package registry serves: a recognizer, which
// holds the result of the last recognition.
package com.microblink.entities.recognizers;

public abstract class Recognizer<R extends Recognizer.Result> {

    /** What a recognizer has read. */
    public abstract static class Result {
    }

    /** Never null; empty while nothing has been recognized. */
    public abstract R getResult();
}
