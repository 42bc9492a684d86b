package com.velvefen.passbase_sdk.microblink.result.extract;

/**
 * Provides {@link BaseResultExtractorFactory} singleton that is used for extraction of data from
 * processing results of recognizers.
 */
public class ResultExtractorFactoryProvider {

    /**
     * Factory that creates Extractor instances for any given Results class. Must be set
     * before {@link #get()} is called.
     */
    private static BaseResultExtractorFactory resultExtractorFactory = null;

    /**
     * Get {@link BaseResultExtractorFactory} singleton
     * @return ResultExtractorFactory singleton instance
     */
    public static BaseResultExtractorFactory get() {
        // Throws until set() has been called with a non-null factory, so set() must run before any
        // extraction.
        if (resultExtractorFactory == null) {
            throw new NullPointerException("Please set result extractor factory!");
        }
        return resultExtractorFactory;
    }

    /**
     * Set {@link BaseResultExtractorFactory}
     * @param resultExtractorFactory result extractor factory. Must not be null.
     */
    public static void set(BaseResultExtractorFactory resultExtractorFactory) {
        // Replaces any earlier factory; passing null makes every later get() throw again.
        ResultExtractorFactoryProvider.resultExtractorFactory = resultExtractorFactory;
    }
}
