package com.velvefen.passbase_sdk.microblink.result.extract.blinkidcustom;

import com.microblink.entities.recognizers.Recognizer;
import com.microblink.entities.recognizers.blinkid.generic.BlinkIdCombinedRecognizer;
import com.velvefen.passbase_sdk.microblink.result.extract.BaseResultExtractor;
import com.velvefen.passbase_sdk.microblink.result.extract.BaseResultExtractorFactory;
import com.velvefen.passbase_sdk.microblink.result.extract.blinkid.generic.BlinkIDCombinedRecognizerResultExtractor;

/**
 * Factory for the scan screens, which use only {@link BlinkIdCombinedRecognizer}: its results are
 * extracted into the single "total_result" JSON entry. Install it with
 * {@code ResultExtractorFactoryProvider.set(new BlinkIdCustomResultExtractorFactory())}.
 */
public class BlinkIdCustomResultExtractorFactory extends BaseResultExtractorFactory {

    /**
     * @throws IllegalArgumentException for any recognizer that is not a BlinkIdCombinedRecognizer
     *                                  (null included)
     */
    @Override
    public BaseResultExtractor createExtractor(Recognizer<?> recognizer) {
        if (recognizer instanceof BlinkIdCombinedRecognizer) {
            return new BlinkIDCombinedRecognizerResultExtractor();
        }
        throw new IllegalArgumentException("No result extractor for "
                + (recognizer == null ? "null" : recognizer.getClass().getName()));
    }
}
