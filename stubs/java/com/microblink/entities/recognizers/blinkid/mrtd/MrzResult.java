// Stand-in for the document-scanner SDK, which no package registry serves: what was read from a
// document's machine-readable zone. Tests build one with MrzResult.builder()...build(); every value
// left out (or null) is empty: "" for text, MRTD_TYPE_UNKNOWN, false, dates 0.0.0.
package com.microblink.entities.recognizers.blinkid.mrtd;

import com.microblink.results.date.DateResult;

public final class MrzResult {

    private final String primaryId;
    private final String secondaryId;
    private final String documentNumber;
    private final String documentCode;
    private final String issuer;
    private final String issuerName;
    private final String nationality;
    private final String nationalityName;
    private final String gender;
    private final String opt1;
    private final String opt2;
    private final String mrzText;
    private final String sanitizedIssuer;
    private final String sanitizedDocumentCode;
    private final String sanitizedDocumentNumber;
    private final String sanitizedNationality;
    private final String sanitizedOpt1;
    private final String sanitizedOpt2;
    private final String applicationReceiptNumber;
    private final String immigrantCaseNumber;
    private final String alienNumber;
    private final MrtdDocumentType documentType;
    private final boolean mrzVerified;
    private final boolean mrzParsed;
    private final DateResult dateOfBirth;
    private final DateResult dateOfExpiry;

    /** An empty zone. */
    public MrzResult() {
        this(new Builder());
    }

    private MrzResult(Builder b) {
        this.primaryId = or(b.primaryId, "");
        this.secondaryId = or(b.secondaryId, "");
        this.documentNumber = or(b.documentNumber, "");
        this.documentCode = or(b.documentCode, "");
        this.issuer = or(b.issuer, "");
        this.issuerName = or(b.issuerName, "");
        this.nationality = or(b.nationality, "");
        this.nationalityName = or(b.nationalityName, "");
        this.gender = or(b.gender, "");
        this.opt1 = or(b.opt1, "");
        this.opt2 = or(b.opt2, "");
        this.mrzText = or(b.mrzText, "");
        this.sanitizedIssuer = or(b.sanitizedIssuer, "");
        this.sanitizedDocumentCode = or(b.sanitizedDocumentCode, "");
        this.sanitizedDocumentNumber = or(b.sanitizedDocumentNumber, "");
        this.sanitizedNationality = or(b.sanitizedNationality, "");
        this.sanitizedOpt1 = or(b.sanitizedOpt1, "");
        this.sanitizedOpt2 = or(b.sanitizedOpt2, "");
        this.applicationReceiptNumber = or(b.applicationReceiptNumber, "");
        this.immigrantCaseNumber = or(b.immigrantCaseNumber, "");
        this.alienNumber = or(b.alienNumber, "");
        this.documentType = or(b.documentType, MrtdDocumentType.MRTD_TYPE_UNKNOWN);
        this.mrzVerified = b.mrzVerified;
        this.mrzParsed = b.mrzParsed;
        this.dateOfBirth = or(b.dateOfBirth, DateResult.empty());
        this.dateOfExpiry = or(b.dateOfExpiry, DateResult.empty());
    }

    private static <T> T or(T value, T fallback) {
        return value == null ? fallback : value;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getPrimaryId() {
        return primaryId;
    }

    public String getSecondaryId() {
        return secondaryId;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public String getDocumentCode() {
        return documentCode;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getIssuerName() {
        return issuerName;
    }

    public String getNationality() {
        return nationality;
    }

    public String getNationalityName() {
        return nationalityName;
    }

    public String getGender() {
        return gender;
    }

    public String getOpt1() {
        return opt1;
    }

    public String getOpt2() {
        return opt2;
    }

    public String getMrzText() {
        return mrzText;
    }

    public String getSanitizedIssuer() {
        return sanitizedIssuer;
    }

    public String getSanitizedDocumentCode() {
        return sanitizedDocumentCode;
    }

    public String getSanitizedDocumentNumber() {
        return sanitizedDocumentNumber;
    }

    public String getSanitizedNationality() {
        return sanitizedNationality;
    }

    public String getSanitizedOpt1() {
        return sanitizedOpt1;
    }

    public String getSanitizedOpt2() {
        return sanitizedOpt2;
    }

    public String getApplicationReceiptNumber() {
        return applicationReceiptNumber;
    }

    public String getImmigrantCaseNumber() {
        return immigrantCaseNumber;
    }

    public String getAlienNumber() {
        return alienNumber;
    }

    public MrtdDocumentType getDocumentType() {
        return documentType;
    }

    public boolean isMrzVerified() {
        return mrzVerified;
    }

    public boolean isMrzParsed() {
        return mrzParsed;
    }

    public DateResult getDateOfBirth() {
        return dateOfBirth;
    }

    public DateResult getDateOfExpiry() {
        return dateOfExpiry;
    }

    public static final class Builder {
        private String primaryId;
        private String secondaryId;
        private String documentNumber;
        private String documentCode;
        private String issuer;
        private String issuerName;
        private String nationality;
        private String nationalityName;
        private String gender;
        private String opt1;
        private String opt2;
        private String mrzText;
        private String sanitizedIssuer;
        private String sanitizedDocumentCode;
        private String sanitizedDocumentNumber;
        private String sanitizedNationality;
        private String sanitizedOpt1;
        private String sanitizedOpt2;
        private String applicationReceiptNumber;
        private String immigrantCaseNumber;
        private String alienNumber;
        private MrtdDocumentType documentType;
        private boolean mrzVerified;
        private boolean mrzParsed;
        private DateResult dateOfBirth;
        private DateResult dateOfExpiry;

        public Builder primaryId(String primaryId) {
            this.primaryId = primaryId;
            return this;
        }

        public Builder secondaryId(String secondaryId) {
            this.secondaryId = secondaryId;
            return this;
        }

        public Builder documentNumber(String documentNumber) {
            this.documentNumber = documentNumber;
            return this;
        }

        public Builder documentCode(String documentCode) {
            this.documentCode = documentCode;
            return this;
        }

        public Builder issuer(String issuer) {
            this.issuer = issuer;
            return this;
        }

        public Builder issuerName(String issuerName) {
            this.issuerName = issuerName;
            return this;
        }

        public Builder nationality(String nationality) {
            this.nationality = nationality;
            return this;
        }

        public Builder nationalityName(String nationalityName) {
            this.nationalityName = nationalityName;
            return this;
        }

        public Builder gender(String gender) {
            this.gender = gender;
            return this;
        }

        public Builder opt1(String opt1) {
            this.opt1 = opt1;
            return this;
        }

        public Builder opt2(String opt2) {
            this.opt2 = opt2;
            return this;
        }

        public Builder mrzText(String mrzText) {
            this.mrzText = mrzText;
            return this;
        }

        public Builder sanitizedIssuer(String sanitizedIssuer) {
            this.sanitizedIssuer = sanitizedIssuer;
            return this;
        }

        public Builder sanitizedDocumentCode(String sanitizedDocumentCode) {
            this.sanitizedDocumentCode = sanitizedDocumentCode;
            return this;
        }

        public Builder sanitizedDocumentNumber(String sanitizedDocumentNumber) {
            this.sanitizedDocumentNumber = sanitizedDocumentNumber;
            return this;
        }

        public Builder sanitizedNationality(String sanitizedNationality) {
            this.sanitizedNationality = sanitizedNationality;
            return this;
        }

        public Builder sanitizedOpt1(String sanitizedOpt1) {
            this.sanitizedOpt1 = sanitizedOpt1;
            return this;
        }

        public Builder sanitizedOpt2(String sanitizedOpt2) {
            this.sanitizedOpt2 = sanitizedOpt2;
            return this;
        }

        public Builder applicationReceiptNumber(String applicationReceiptNumber) {
            this.applicationReceiptNumber = applicationReceiptNumber;
            return this;
        }

        public Builder immigrantCaseNumber(String immigrantCaseNumber) {
            this.immigrantCaseNumber = immigrantCaseNumber;
            return this;
        }

        public Builder alienNumber(String alienNumber) {
            this.alienNumber = alienNumber;
            return this;
        }

        public Builder documentType(MrtdDocumentType documentType) {
            this.documentType = documentType;
            return this;
        }

        public Builder mrzVerified(boolean mrzVerified) {
            this.mrzVerified = mrzVerified;
            return this;
        }

        public Builder mrzParsed(boolean mrzParsed) {
            this.mrzParsed = mrzParsed;
            return this;
        }

        public Builder dateOfBirth(DateResult dateOfBirth) {
            this.dateOfBirth = dateOfBirth;
            return this;
        }

        public Builder dateOfExpiry(DateResult dateOfExpiry) {
            this.dateOfExpiry = dateOfExpiry;
            return this;
        }

        public MrzResult build() {
            return new MrzResult(this);
        }
    }
}
