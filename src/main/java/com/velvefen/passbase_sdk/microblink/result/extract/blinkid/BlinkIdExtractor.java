package com.velvefen.passbase_sdk.microblink.result.extract.blinkid;

import android.content.Context;

import com.microblink.entities.recognizers.Recognizer;
import com.microblink.entities.recognizers.blinkid.mrtd.MrzResult;
import com.velvefen.passbase_sdk.microblink.result.extract.BaseResultExtractor;
import com.velvefen.passbase_sdk.microblink.result.extract.RecognitionResultEntry;

import java.util.List;

/**
 * Extractor for one kind of BlinkID recognizer: takes the recognizer's result and hands it to
 * {@link #extractData(Recognizer.Result)}, which adds the entries.
 *
 * @param <R> the result type
 * @param <T> the recognizer type, whose result is an R
 */
public abstract class BlinkIdExtractor<R extends Recognizer.Result, T extends Recognizer<R>>
        extends BaseResultExtractor {

    /**
     * Each call starts from an empty list. A recognizer of another type than T fails with a
     * ClassCastException.
     */
    @Override
    public List<RecognitionResultEntry> extractData(Context context, Recognizer<?> recognizer) {
        clear();
        if (recognizer != null) {
            @SuppressWarnings("unchecked")
            T typedRecognizer = (T) recognizer;
            extractData(typedRecognizer.getResult());
        }
        return getExtractedData();
    }

    /**
     * Adds the entries for one result.
     */
    protected abstract void extractData(R result);

    /**
     * Adds the main fields of a machine-readable zone, each under a key starting with "mrz_".
     * A null zone adds nothing.
     */
    protected void extractMRZResult(MrzResult mrzResult) {
        if (mrzResult == null) {
            return;
        }
        add("mrz_documentType", mrzResult.getDocumentType().name());
        add("mrz_primaryID", mrzResult.getPrimaryId());
        add("mrz_secondaryID", mrzResult.getSecondaryId());
        add("mrz_documentNumber", mrzResult.getDocumentNumber());
        add("mrz_documentCode", mrzResult.getDocumentCode());
        add("mrz_issuer", mrzResult.getIssuer());
        add("mrz_nationality", mrzResult.getNationality());
        add("mrz_gender", mrzResult.getGender());
        add("mrz_dateOfBirth", mrzResult.getDateOfBirth().getOriginalDateString());
        add("mrz_dateOfExpiry", mrzResult.getDateOfExpiry().getOriginalDateString());
        add("mrz_verified", String.valueOf(mrzResult.isMrzVerified()));
    }
}
