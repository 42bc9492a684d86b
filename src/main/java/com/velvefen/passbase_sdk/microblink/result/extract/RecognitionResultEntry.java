package com.velvefen.passbase_sdk.microblink.result.extract;

/**
 * One extracted value: a key and its text. The key "total_result" carries the whole result as
 * JSON text.
 */
public class RecognitionResultEntry {

    private final String key;
    private final String value;

    /**
     * @param value a null value is stored as the empty string
     */
    public RecognitionResultEntry(String key, String value) {
        this.key = key;
        this.value = value == null ? "" : value;
    }

    public String getKey() {
        return key;
    }

    /**
     * Never null.
     */
    public String getValue() {
        return value;
    }
}
