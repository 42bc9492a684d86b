// Stand-in for the document-scanner SDK, which no package registry serves: the recognizer that
// reads the front and back of an identity document into one result. Unlicensed, it recognizes
// nothing: its result stays empty (every getter gives "", false, 0, NotPerformed or the date 0.0.0)
// unless a test sets one with setResult(BlinkIdCombinedRecognizer.Result.builder()...build()).
package com.microblink.entities.recognizers.blinkid.generic;

import com.microblink.entities.recognizers.Recognizer;
import com.microblink.entities.recognizers.blinkid.CombinedRecognizer;
import com.microblink.entities.recognizers.blinkid.CombinedResult;
import com.microblink.entities.recognizers.blinkid.DataMatchResult;
import com.microblink.entities.recognizers.blinkid.generic.classinfo.ClassInfo;
import com.microblink.entities.recognizers.blinkid.mrtd.MrzResult;
import com.microblink.results.date.DateResult;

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

    /** Values read from both sides; build one with Result.builder(). None is ever null. */
    public static final class Result extends Recognizer.Result implements CombinedResult {

        private final String firstName;
        private final String lastName;
        private final String fullName;
        private final String address;
        private final String additionalAddressInformation;
        private final String additionalNameInformation;
        private final String localizedName;
        private final String documentNumber;
        private final String documentAdditionalNumber;
        private final String personalIdNumber;
        private final String religion;
        private final String residentialStatus;
        private final String placeOfBirth;
        private final String sex;
        private final String maritalStatus;
        private final String race;
        private final String nationality;
        private final String employer;
        private final String profession;
        private final String issuingAuthority;
        private final boolean dateOfExpiryPermanent;
        private final int age;
        private final DateResult dateOfBirth;
        private final DateResult dateOfExpiry;
        private final DateResult dateOfIssue;
        private final DriverLicenseDetailedInfo driverLicenseDetailedInfo;
        private final ClassInfo classInfo;
        private final MrzResult mrzResult;
        private final DataMatchResult documentDataMatch;

        /** The empty result. */
        public Result() {
            this(new Builder());
        }

        private Result(Builder b) {
            this.firstName = or(b.firstName, "");
            this.lastName = or(b.lastName, "");
            this.fullName = or(b.fullName, "");
            this.address = or(b.address, "");
            this.additionalAddressInformation = or(b.additionalAddressInformation, "");
            this.additionalNameInformation = or(b.additionalNameInformation, "");
            this.localizedName = or(b.localizedName, "");
            this.documentNumber = or(b.documentNumber, "");
            this.documentAdditionalNumber = or(b.documentAdditionalNumber, "");
            this.personalIdNumber = or(b.personalIdNumber, "");
            this.religion = or(b.religion, "");
            this.residentialStatus = or(b.residentialStatus, "");
            this.placeOfBirth = or(b.placeOfBirth, "");
            this.sex = or(b.sex, "");
            this.maritalStatus = or(b.maritalStatus, "");
            this.race = or(b.race, "");
            this.nationality = or(b.nationality, "");
            this.employer = or(b.employer, "");
            this.profession = or(b.profession, "");
            this.issuingAuthority = or(b.issuingAuthority, "");
            this.dateOfExpiryPermanent = b.dateOfExpiryPermanent;
            this.age = b.age;
            this.dateOfBirth = or(b.dateOfBirth, DateResult.empty());
            this.dateOfExpiry = or(b.dateOfExpiry, DateResult.empty());
            this.dateOfIssue = or(b.dateOfIssue, DateResult.empty());
            this.driverLicenseDetailedInfo = or(b.driverLicenseDetailedInfo, new DriverLicenseDetailedInfo(null, null, null));
            this.classInfo = or(b.classInfo, new ClassInfo(null, null, null));
            this.mrzResult = or(b.mrzResult, new MrzResult());
            this.documentDataMatch = or(b.documentDataMatch, DataMatchResult.NotPerformed);
        }

        private static <T> T or(T value, T fallback) {
            return value == null ? fallback : value;
        }

        public static Builder builder() {
            return new Builder();
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getFullName() {
            return fullName;
        }

        public String getAddress() {
            return address;
        }

        public String getAdditionalAddressInformation() {
            return additionalAddressInformation;
        }

        public String getAdditionalNameInformation() {
            return additionalNameInformation;
        }

        public String getLocalizedName() {
            return localizedName;
        }

        public String getDocumentNumber() {
            return documentNumber;
        }

        public String getDocumentAdditionalNumber() {
            return documentAdditionalNumber;
        }

        public String getPersonalIdNumber() {
            return personalIdNumber;
        }

        public String getReligion() {
            return religion;
        }

        public String getResidentialStatus() {
            return residentialStatus;
        }

        public String getPlaceOfBirth() {
            return placeOfBirth;
        }

        public String getSex() {
            return sex;
        }

        public String getMaritalStatus() {
            return maritalStatus;
        }

        public String getRace() {
            return race;
        }

        public String getNationality() {
            return nationality;
        }

        public String getEmployer() {
            return employer;
        }

        public String getProfession() {
            return profession;
        }

        public String getIssuingAuthority() {
            return issuingAuthority;
        }

        public boolean isDateOfExpiryPermanent() {
            return dateOfExpiryPermanent;
        }

        public int getAge() {
            return age;
        }

        public DateResult getDateOfBirth() {
            return dateOfBirth;
        }

        public DateResult getDateOfExpiry() {
            return dateOfExpiry;
        }

        public DateResult getDateOfIssue() {
            return dateOfIssue;
        }

        public DriverLicenseDetailedInfo getDriverLicenseDetailedInfo() {
            return driverLicenseDetailedInfo;
        }

        public ClassInfo getClassInfo() {
            return classInfo;
        }

        public MrzResult getMrzResult() {
            return mrzResult;
        }

        @Override
        public DataMatchResult getDocumentDataMatch() {
            return documentDataMatch;
        }

        public static final class Builder {
            private String firstName;
            private String lastName;
            private String fullName;
            private String address;
            private String additionalAddressInformation;
            private String additionalNameInformation;
            private String localizedName;
            private String documentNumber;
            private String documentAdditionalNumber;
            private String personalIdNumber;
            private String religion;
            private String residentialStatus;
            private String placeOfBirth;
            private String sex;
            private String maritalStatus;
            private String race;
            private String nationality;
            private String employer;
            private String profession;
            private String issuingAuthority;
            private boolean dateOfExpiryPermanent;
            private int age;
            private DateResult dateOfBirth;
            private DateResult dateOfExpiry;
            private DateResult dateOfIssue;
            private DriverLicenseDetailedInfo driverLicenseDetailedInfo;
            private ClassInfo classInfo;
            private MrzResult mrzResult;
            private DataMatchResult documentDataMatch;

            public Builder firstName(String firstName) {
                this.firstName = firstName;
                return this;
            }

            public Builder lastName(String lastName) {
                this.lastName = lastName;
                return this;
            }

            public Builder fullName(String fullName) {
                this.fullName = fullName;
                return this;
            }

            public Builder address(String address) {
                this.address = address;
                return this;
            }

            public Builder additionalAddressInformation(String additionalAddressInformation) {
                this.additionalAddressInformation = additionalAddressInformation;
                return this;
            }

            public Builder additionalNameInformation(String additionalNameInformation) {
                this.additionalNameInformation = additionalNameInformation;
                return this;
            }

            public Builder localizedName(String localizedName) {
                this.localizedName = localizedName;
                return this;
            }

            public Builder documentNumber(String documentNumber) {
                this.documentNumber = documentNumber;
                return this;
            }

            public Builder documentAdditionalNumber(String documentAdditionalNumber) {
                this.documentAdditionalNumber = documentAdditionalNumber;
                return this;
            }

            public Builder personalIdNumber(String personalIdNumber) {
                this.personalIdNumber = personalIdNumber;
                return this;
            }

            public Builder religion(String religion) {
                this.religion = religion;
                return this;
            }

            public Builder residentialStatus(String residentialStatus) {
                this.residentialStatus = residentialStatus;
                return this;
            }

            public Builder placeOfBirth(String placeOfBirth) {
                this.placeOfBirth = placeOfBirth;
                return this;
            }

            public Builder sex(String sex) {
                this.sex = sex;
                return this;
            }

            public Builder maritalStatus(String maritalStatus) {
                this.maritalStatus = maritalStatus;
                return this;
            }

            public Builder race(String race) {
                this.race = race;
                return this;
            }

            public Builder nationality(String nationality) {
                this.nationality = nationality;
                return this;
            }

            public Builder employer(String employer) {
                this.employer = employer;
                return this;
            }

            public Builder profession(String profession) {
                this.profession = profession;
                return this;
            }

            public Builder issuingAuthority(String issuingAuthority) {
                this.issuingAuthority = issuingAuthority;
                return this;
            }

            public Builder dateOfExpiryPermanent(boolean dateOfExpiryPermanent) {
                this.dateOfExpiryPermanent = dateOfExpiryPermanent;
                return this;
            }

            public Builder age(int age) {
                this.age = age;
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

            public Builder dateOfIssue(DateResult dateOfIssue) {
                this.dateOfIssue = dateOfIssue;
                return this;
            }

            public Builder driverLicenseDetailedInfo(DriverLicenseDetailedInfo driverLicenseDetailedInfo) {
                this.driverLicenseDetailedInfo = driverLicenseDetailedInfo;
                return this;
            }

            public Builder classInfo(ClassInfo classInfo) {
                this.classInfo = classInfo;
                return this;
            }

            public Builder mrzResult(MrzResult mrzResult) {
                this.mrzResult = mrzResult;
                return this;
            }

            public Builder documentDataMatch(DataMatchResult documentDataMatch) {
                this.documentDataMatch = documentDataMatch;
                return this;
            }

            public Result build() {
                return new Result(this);
            }
        }
    }
}
