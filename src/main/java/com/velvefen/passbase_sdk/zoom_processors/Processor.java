package com.velvefen.passbase_sdk.zoom_processors;

/**
 * Base of the classes that run a ZOOM session for one purpose (enrollment is the only one).
 */
public abstract class Processor {

    /**
     * Called when no session token could be fetched, so no session was launched.
     */
    public interface SessionTokenErrorCallback {
        void onError();
    }
}
