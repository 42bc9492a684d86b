package com.velvefen.passbase_sdk.microblink.result.extract;

import android.content.Context;

import com.microblink.entities.recognizers.Recognizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the result held by a recognizer into a list of {@link RecognitionResultEntry}. Subclasses
 * fill the list through {@link #add(String, String)}.
 */
public abstract class BaseResultExtractor {

    /**
     * Entries of the extraction in progress, in the order they were added.
     */
    private final List<RecognitionResultEntry> mExtractedData = new ArrayList<>();

    /**
     * Extracts the current result of the given recognizer.
     * @param recognizer may be null, which gives an empty list
     * @return a new list, never null; a later extraction does not change it
     */
    public abstract List<RecognitionResultEntry> extractData(Context context, Recognizer<?> recognizer);

    protected void add(String key, String value) {
        mExtractedData.add(new RecognitionResultEntry(key, value));
    }

    /**
     * Drops the entries of an earlier extraction.
     */
    protected void clear() {
        mExtractedData.clear();
    }

    /**
     * A copy of the entries added since the last {@link #clear()}.
     */
    protected List<RecognitionResultEntry> getExtractedData() {
        return new ArrayList<>(mExtractedData);
    }
}
