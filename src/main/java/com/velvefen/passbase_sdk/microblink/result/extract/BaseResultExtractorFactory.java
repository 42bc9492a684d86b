package com.velvefen.passbase_sdk.microblink.result.extract;

import com.microblink.entities.recognizers.Recognizer;

/**
 * Chooses the {@link BaseResultExtractor} for a recognizer. The factory in use is held by
 * {@link ResultExtractorFactoryProvider}.
 */
public abstract class BaseResultExtractorFactory {

    /**
     * @return a new extractor, never null
     * @throws IllegalArgumentException when this factory has no extractor for the recognizer
     */
    public abstract BaseResultExtractor createExtractor(Recognizer<?> recognizer);
}
