package com.velvefen.passbase_sdk.zoom_processors;

/**
 * What the session does after the server has judged it.
 */
public enum UXNextStep {
    Succeed,
    Retry,
    Cancel
}
