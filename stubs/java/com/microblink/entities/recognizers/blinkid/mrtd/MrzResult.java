// Stand-in for the document-scanner SDK, which no package registry serves: what was read from a
// document's machine-readable zone. A test gives one its document type; every other value is empty:
// "" for text, false, dates 0.0.0.
package com.microblink.entities.recognizers.blinkid.mrtd;

import com.microblink.results.date.DateResult;

/**
 * Holds only a document type, returned as given, null included; the no-argument constructor uses
 * MRTD_TYPE_UNKNOWN. isMrzParsed and isMrzVerified stay false even when a type is set, unlike the
 * SDK, where they reflect the zone read.
 */
public final class MrzResult {

    private final MrtdDocumentType documentType;

    /** An empty zone. */
    public MrzResult() {
        this(MrtdDocumentType.MRTD_TYPE_UNKNOWN);
    }

    public MrzResult(MrtdDocumentType documentType) {
        this.documentType = documentType;
    }

    public String getPrimaryId() {
        return "";
    }

    public String getSecondaryId() {
        return "";
    }

    public String getDocumentNumber() {
        return "";
    }

    public String getDocumentCode() {
        return "";
    }

    public String getIssuer() {
        return "";
    }

    public String getIssuerName() {
        return "";
    }

    public String getNationality() {
        return "";
    }

    public String getNationalityName() {
        return "";
    }

    public String getGender() {
        return "";
    }

    public String getOpt1() {
        return "";
    }

    public String getOpt2() {
        return "";
    }

    public String getMrzText() {
        return "";
    }

    public String getSanitizedIssuer() {
        return "";
    }

    public String getSanitizedDocumentCode() {
        return "";
    }

    public String getSanitizedDocumentNumber() {
        return "";
    }

    public String getSanitizedNationality() {
        return "";
    }

    public String getSanitizedOpt1() {
        return "";
    }

    public String getSanitizedOpt2() {
        return "";
    }

    public String getApplicationReceiptNumber() {
        return "";
    }

    public String getImmigrantCaseNumber() {
        return "";
    }

    public String getAlienNumber() {
        return "";
    }

    public MrtdDocumentType getDocumentType() {
        return documentType;
    }

    public boolean isMrzVerified() {
        return false;
    }

    public boolean isMrzParsed() {
        return false;
    }

    public DateResult getDateOfBirth() {
        return DateResult.empty();
    }

    public DateResult getDateOfExpiry() {
        return DateResult.empty();
    }
}
