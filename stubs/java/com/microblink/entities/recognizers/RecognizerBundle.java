// Stand-in for the document-scanner SDK, which no package registry serves: the recognizers a scan
// view runs, and the time before a scan gives up.
package com.microblink.entities.recognizers;

import android.content.Intent;

public class RecognizerBundle {

    /** Extra that saveToIntent writes: the class names of the bundled recognizers. */
    public static final String EXTRA_RECOGNIZERS = "com.microblink.entities.recognizers.RecognizerBundle";

    private final Recognizer<?>[] recognizers;
    private int numMsBeforeTimeout;

    public RecognizerBundle(Recognizer<?>... recognizers) {
        this.recognizers = recognizers == null ? new Recognizer<?>[0] : recognizers.clone();
    }

    public Recognizer<?>[] getRecognizers() {
        return recognizers;
    }

    public int getNumMsBeforeTimeout() {
        return numMsBeforeTimeout;
    }

    public void setNumMsBeforeTimeout(int numMsBeforeTimeout) {
        this.numMsBeforeTimeout = numMsBeforeTimeout;
    }

    /** Results are not parcelable here, so only the recognizers' class names are written. */
    public void saveToIntent(Intent intent) {
        String[] names = new String[recognizers.length];
        for (int i = 0; i < recognizers.length; i++) {
            names[i] = recognizers[i] == null ? null : recognizers[i].getClass().getName();
        }
        intent.putExtra(EXTRA_RECOGNIZERS, names);
    }
}
