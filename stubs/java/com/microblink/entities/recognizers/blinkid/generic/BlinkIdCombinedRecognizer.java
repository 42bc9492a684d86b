// Stand-in for the document-scanner SDK, which no package registry serves: the recognizer that
// reads the front and back of an identity document into one result. Unlicensed, it recognizes
// nothing: its result stays empty (every getter gives "", false, 0, NotPerformed or the date 0.0.0)
// unless a test sets one with setResult(new BlinkIdCombinedRecognizer.Result(...)).
package com.microblink.entities.recognizers.blinkid.generic;

import com.microblink.entities.recognizers.Recognizer;
import com.microblink.entities.recognizers.blinkid.CombinedRecognizer;
import com.microblink.entities.recognizers.blinkid.CombinedResult;
import com.microblink.entities.recognizers.blinkid.DataMatchResult;
import com.microblink.entities.recognizers.blinkid.generic.classinfo.ClassInfo;
import com.microblink.entities.recognizers.blinkid.mrtd.MrzResult;
import com.microblink.results.date.DateResult;

/**
 * Keeps one result in a volatile field that setResult replaces and that getResult and
 * getCombinedResult both return, so the two views always give the same object.
 */
public class BlinkIdCombinedRecognizer extends Recognizer<BlinkIdCombinedRecognizer.Result>
        implements CombinedRecognizer {

    private volatile Result result = new Result();

    public BlinkIdCombinedRecognizer() {
    }

    @Override
    public Result getResult() {
        return result;
    }

    @Override
    public Result getCombinedResult() {
        return result;
    }

    /** For tests: the result a recognition would have left here. Null restores the empty one. */
    public void setResult(Result result) {
        this.result = result == null ? new Result() : result;
    }

    /** Values read from both sides. None is ever null. */
    public static final class Result extends Recognizer.Result implements CombinedResult {

        private final String firstName;
        private final String lastName;
        private final String documentNumber;
        private final MrzResult mrzResult;
        private final DataMatchResult documentDataMatch;

        /** The empty result. */
        public Result() {
            this("", "", "", new MrzResult(), DataMatchResult.NotPerformed);
        }

        /** For tests: a recognition that read these values; every other value is empty. */
        public Result(String firstName, String lastName, String documentNumber, MrzResult mrzResult,
                      DataMatchResult documentDataMatch) {
            this.firstName = firstName;
            this.lastName = lastName;
            this.documentNumber = documentNumber;
            this.mrzResult = mrzResult;
            this.documentDataMatch = documentDataMatch;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        /**
         * Fixed at "" even when a test sets first and last names, unlike the library's recognizer,
         * which gives the full name read from the document.
         */
        public String getFullName() {
            return "";
        }

        public String getAddress() {
            return "";
        }

        public String getAdditionalAddressInformation() {
            return "";
        }

        public String getAdditionalNameInformation() {
            return "";
        }

        public String getLocalizedName() {
            return "";
        }

        public String getDocumentNumber() {
            return documentNumber;
        }

        public String getDocumentAdditionalNumber() {
            return "";
        }

        public String getPersonalIdNumber() {
            return "";
        }

        public String getReligion() {
            return "";
        }

        public String getResidentialStatus() {
            return "";
        }

        public String getPlaceOfBirth() {
            return "";
        }

        public String getSex() {
            return "";
        }

        public String getMaritalStatus() {
            return "";
        }

        public String getRace() {
            return "";
        }

        public String getNationality() {
            return "";
        }

        public String getEmployer() {
            return "";
        }

        public String getProfession() {
            return "";
        }

        public String getIssuingAuthority() {
            return "";
        }

        public boolean isDateOfExpiryPermanent() {
            return false;
        }

        public int getAge() {
            return 0;
        }

        public DateResult getDateOfBirth() {
            return DateResult.empty();
        }

        public DateResult getDateOfExpiry() {
            return DateResult.empty();
        }

        public DateResult getDateOfIssue() {
            return DateResult.empty();
        }

        /**
         * Each call builds a new object with null fields instead of the details read from the
         * document, unlike the library.
         */
        public DriverLicenseDetailedInfo getDriverLicenseDetailedInfo() {
            return new DriverLicenseDetailedInfo(null, null, null);
        }

        public ClassInfo getClassInfo() {
            return new ClassInfo(null, null, null);
        }

        public MrzResult getMrzResult() {
            return mrzResult;
        }

        @Override
        public DataMatchResult getDocumentDataMatch() {
            return documentDataMatch;
        }
    }
}
