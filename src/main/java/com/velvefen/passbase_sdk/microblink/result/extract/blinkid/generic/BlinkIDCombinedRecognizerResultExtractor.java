/*
 * Flattens a BlinkID combined recognizer result into one nested JSON document and passes it,
 * serialized, to the inherited add under the key total_result. extractData first builds a
 * top-level object of personal and document fields. It then adds nested objects for driver license
 * details, the three visual dates, class info and the MRZ data with its own dates. The finished
 * object is wrapped twice, so the emitted string has the shape {"data":{"result":{...}}}. A
 * JSONException is printed and ends the step, so nothing is added for that result.
 */
package com.velvefen.passbase_sdk.microblink.result.extract.blinkid.generic;

import com.microblink.entities.recognizers.blinkid.generic.BlinkIdCombinedRecognizer;
import com.microblink.entities.recognizers.blinkid.generic.DriverLicenseDetailedInfo;
import com.microblink.entities.recognizers.blinkid.generic.classinfo.ClassInfo;
import com.velvefen.passbase_sdk.microblink.result.extract.blinkid.BlinkIdExtractor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds the generic base to the combined recognizer's Result type, which is the parameter type
 * extractData receives.
 */
public class BlinkIDCombinedRecognizerResultExtractor extends BlinkIdExtractor<BlinkIdCombinedRecognizer.Result, BlinkIdCombinedRecognizer> {


    @Override
    protected void extractData(BlinkIdCombinedRecognizer.Result result) {
        // Both objects are read once here and used further down for the nested driver license and
        // class info objects.
        DriverLicenseDetailedInfo driverLicenseInfo = result.getDriverLicenseDetailedInfo();
        ClassInfo classInfo = result.getClassInfo();

        try {
            // Top-level object that later becomes the value of the result key.
            JSONObject jsonObject = new JSONObject();
            // For passports the names are taken from the MRZ
            if (result.getMrzResult().getDocumentType().name().equals("MRTD_TYPE_PASSPORT")) {
                // The document type enum is compared by its name text. On passports the MRZ
                // secondary ID becomes firstName and the primary ID becomes lastName: primary ID X
                // with secondary ID Y gives lastName X and firstName Y.
                jsonObject.put("firstName", result.getMrzResult().getSecondaryId());
                jsonObject.put("lastName", result.getMrzResult().getPrimaryId());
            } else {
                // Every other document type uses the result's own first and last name fields.
                jsonObject.put("firstName", result.getFirstName());
                jsonObject.put("lastName", result.getLastName());

            }

            jsonObject.put("documentNumber", result.getDocumentNumber());
            jsonObject.put("religion", result.getReligion());
            jsonObject.put("residentialStatus", result.getResidentialStatus());
            jsonObject.put("placeOfBirth", result.getPlaceOfBirth());
            jsonObject.put("sex", result.getSex());

            jsonObject.put("maritalStatus", result.getMaritalStatus());
            jsonObject.put("personalIdNumber", result.getPersonalIdNumber());
            jsonObject.put("additionalNameInformation", result.getAdditionalNameInformation());

            jsonObject.put("race", result.getRace());
            jsonObject.put("nationality", result.getNationality());
            jsonObject.put("documentAdditionalNumber", result.getDocumentAdditionalNumber());

            jsonObject.put("employer", result.getEmployer());
            jsonObject.put("profession", result.getProfession());
            jsonObject.put("localizedName", result.getLocalizedName());

            jsonObject.put("additionalAddressInformation", result.getAdditionalAddressInformation());
            // The boolean is emitted as the text true or false rather than as a JSON boolean.
            jsonObject.put("dateOfExpiryPermanent", String.valueOf(result.isDateOfExpiryPermanent()));

            jsonObject.put("issuingAuthority", result.getIssuingAuthority());
            jsonObject.put("fullName", result.getFullName());
            jsonObject.put("address", result.getAddress());
            // Age is emitted as text, so 34 becomes "34".
            jsonObject.put("age", String.valueOf(result.getAge()));

            // The driver license sub-object holds only vehicle class, restrictions and
            // endorsements.
            JSONObject jsonObjectDriver = new JSONObject();
            jsonObjectDriver.put("vehicleClass", driverLicenseInfo.getVehicleClass());
            jsonObjectDriver.put("restrictions", driverLicenseInfo.getRestrictions());
            jsonObjectDriver.put("endorsements", driverLicenseInfo.getEndorsements());
            jsonObject.put("driverLicenseDetailedInfo", jsonObjectDriver);

            // Each date object keeps the original printed string. Day, month and year come from
            // the parsed date as text, or are the number 0 when no date could be parsed.
            JSONObject jsonObjectDataBirth = new JSONObject();
            jsonObjectDataBirth.put("originalString", result.getDateOfBirth().getOriginalDateString());
            // A null parsed date leaves originalString as the only real value in this object.
            if (result.getDateOfBirth().getDate() != null) {
                jsonObjectDataBirth.put("day", String.valueOf(result.getDateOfBirth().getDate().getDay()));
                jsonObjectDataBirth.put("month", String.valueOf(result.getDateOfBirth().getDate().getMonth()));
                jsonObjectDataBirth.put("year", String.valueOf(result.getDateOfBirth().getDate().getYear()));
            } else {
                jsonObjectDataBirth.put("day", 0);
                jsonObjectDataBirth.put("month", 0);
                jsonObjectDataBirth.put("year", 0);
            }
            jsonObject.put("dateOfBirth", jsonObjectDataBirth);

            // Uses the same layout as dateOfBirth.
            JSONObject jsonObjectDataExpiry = new JSONObject();
            jsonObjectDataExpiry.put("originalString", result.getDateOfExpiry().getOriginalDateString());
            if (result.getDateOfExpiry().getDate() != null) {
                jsonObjectDataExpiry.put("day", String.valueOf(result.getDateOfExpiry().getDate().getDay()));
                jsonObjectDataExpiry.put("month", String.valueOf(result.getDateOfExpiry().getDate().getMonth()));
                jsonObjectDataExpiry.put("year", String.valueOf(result.getDateOfExpiry().getDate().getYear()));
            } else {
                jsonObjectDataExpiry.put("day", 0);
                jsonObjectDataExpiry.put("month", 0);
                jsonObjectDataExpiry.put("year", 0);
            }
            jsonObject.put("dateOfExpiry", jsonObjectDataExpiry);

            JSONObject jsonObjectClassInfo = new JSONObject();
            // Example: an enum name CROATIA becomes Croatia. Underscores are kept, and only the
            // first character is upper case.
            String countryName = classInfo.getCountry().name();
            // Capitalize the country name: first letter upper case, the rest lower case
            countryName = countryName.substring(0, 1).toUpperCase() + countryName.substring(1).toLowerCase();
            jsonObjectClassInfo.put("country", countryName);
            // Region and type stay as raw enum names, unlike country.
            jsonObjectClassInfo.put("region", classInfo.getRegion().name());
            jsonObjectClassInfo.put("type", classInfo.getType().name());
            jsonObject.put("classInfo", jsonObjectClassInfo);

            // Uses the same layout as the other visual dates.
            JSONObject jsonObjectDataIssue = new JSONObject();
            jsonObjectDataIssue.put("originalString", result.getDateOfIssue().getOriginalDateString());
            if (result.getDateOfIssue().getDate() != null) {
                jsonObjectDataIssue.put("day", String.valueOf(result.getDateOfIssue().getDate().getDay()));
                jsonObjectDataIssue.put("month", String.valueOf(result.getDateOfIssue().getDate().getMonth()));
                jsonObjectDataIssue.put("year", String.valueOf(result.getDateOfIssue().getDate().getYear()));
            } else {
                jsonObjectDataIssue.put("day", 0);
                jsonObjectDataIssue.put("month", 0);
                jsonObjectDataIssue.put("year", 0);
            }
            jsonObject.put("dateOfIssue", jsonObjectDataIssue);


            // The inherited MRZ extraction runs on the same MRZ result before that result is
            // rebuilt here as the nested mrzData object.
            extractMRZResult(result.getMrzResult());
            JSONObject jsonObjectMrzResult = new JSONObject();

            // mrzData mirrors the MRZ fields under its own keys. Sanitized variants sit beside the
            // raw ones.
            jsonObjectMrzResult.put("documentNumber", result.getMrzResult().getDocumentNumber());
            jsonObjectMrzResult.put("sanitizedIssuer", result.getMrzResult().getSanitizedIssuer());
            jsonObjectMrzResult.put("sanitizedDocumentCode", result.getMrzResult().getSanitizedDocumentCode());
            jsonObjectMrzResult.put("applicationReceiptNumber", result.getMrzResult().getApplicationReceiptNumber());
            jsonObjectMrzResult.put("sanitizedOpt1", result.getMrzResult().getSanitizedOpt1());
            jsonObjectMrzResult.put("sanitizedOpt2", result.getMrzResult().getSanitizedOpt2());
            jsonObjectMrzResult.put("opt1", result.getMrzResult().getOpt1());
            jsonObjectMrzResult.put("rawMRZString", result.getMrzResult().getMrzText());
            jsonObjectMrzResult.put("nationality", result.getMrzResult().getNationality());
            jsonObjectMrzResult.put("dateOfExpiry", result.getMrzResult().getDateOfExpiry().getOriginalDateString());
            // verified and parsed are emitted as the text true or false.
            jsonObjectMrzResult.put("verified", String.valueOf(result.getMrzResult().isMrzVerified()));
            jsonObjectMrzResult.put("nationalityName", result.getMrzResult().getNationalityName());
            jsonObjectMrzResult.put("immigrantCaseNumber", result.getMrzResult().getImmigrantCaseNumber());

            jsonObjectMrzResult.put("issuer", result.getMrzResult().getIssuer());
            jsonObjectMrzResult.put("issuerName", result.getMrzResult().getIssuerName());

            jsonObjectMrzResult.put("opt2", result.getMrzResult().getOpt2());
            jsonObjectMrzResult.put("gender", result.getMrzResult().getGender());
            jsonObjectMrzResult.put("primaryID", result.getMrzResult().getPrimaryId());
            jsonObjectMrzResult.put("parsed", String.valueOf(result.getMrzResult().isMrzParsed()));
            jsonObjectMrzResult.put("sanitizedNationality", result.getMrzResult().getSanitizedNationality());

            jsonObjectMrzResult.put("documentCode", result.getMrzResult().getDocumentCode());
            jsonObjectMrzResult.put("secondaryID", result.getMrzResult().getSecondaryId());
            jsonObjectMrzResult.put("alienNumber", result.getMrzResult().getAlienNumber());
            jsonObjectMrzResult.put("sanitizedDocumentNumber", result.getMrzResult().getSanitizedDocumentNumber());
            // The MRTD_ prefix is stripped from the enum name, so MRTD_TYPE_PASSPORT becomes
            // TYPE_PASSPORT.
            String documentType = result.getMrzResult().getDocumentType().name();
            documentType = documentType.replace("MRTD_","");
            jsonObjectMrzResult.put("documentType", documentType);


            // The MRZ birth date uses the same layout as the visual dates, except that a parsed
            // day, month and year are put as numbers rather than text.
            JSONObject jsonObjectMrzResultDataBirth = new JSONObject();
            jsonObjectMrzResultDataBirth.put("originalString", result.getMrzResult().getDateOfBirth().getOriginalDateString());
            if (result.getMrzResult().getDateOfBirth().getDate() != null) {
                jsonObjectMrzResultDataBirth.put("day", result.getMrzResult().getDateOfBirth().getDate().getDay());
                jsonObjectMrzResultDataBirth.put("month", result.getMrzResult().getDateOfBirth().getDate().getMonth());
                jsonObjectMrzResultDataBirth.put("year", result.getMrzResult().getDateOfBirth().getDate().getYear());
            } else {
                jsonObjectMrzResultDataBirth.put("day", 0);
                jsonObjectMrzResultDataBirth.put("month", 0);
                jsonObjectMrzResultDataBirth.put("year", 0);
            }
            jsonObjectMrzResult.put("dateOfBirth", jsonObjectMrzResultDataBirth);

            // The MRZ expiry is stored as an object under dateOfExpiry inside mrzData.
            JSONObject jsonObjectMrzResultDataExpiry = new JSONObject();

            jsonObjectMrzResultDataExpiry.put("originalString", result.getMrzResult().getDateOfExpiry().getOriginalDateString());
            if (result.getMrzResult().getDateOfExpiry().getDate() != null) {
                jsonObjectMrzResultDataExpiry.put("day", String.valueOf(result.getMrzResult().getDateOfExpiry().getDate().getDay()));
                jsonObjectMrzResultDataExpiry.put("month", String.valueOf(result.getMrzResult().getDateOfExpiry().getDate().getMonth()));
                jsonObjectMrzResultDataExpiry.put("year", String.valueOf(result.getMrzResult().getDateOfExpiry().getDate().getYear()));
            } else {
                jsonObjectMrzResultDataExpiry.put("day", 0);
                jsonObjectMrzResultDataExpiry.put("month", 0);
                jsonObjectMrzResultDataExpiry.put("year", 0);
            }
            jsonObjectMrzResult.put("dateOfExpiry", jsonObjectMrzResultDataExpiry);
            // The MRZ object is attached to the top level only after both of its dates are
            // complete.
            jsonObject.put("mrzData", jsonObjectMrzResult);

            // Two wrapper objects give the final nesting of data, then result, then the fields.
            JSONObject jsonObjectResult = new JSONObject();
            jsonObjectResult.put("result", jsonObject);

            JSONObject jsonObjectData = new JSONObject();
            jsonObjectData.put("data", jsonObjectResult);
            // The serialized string is handed to the inherited add. If any put above threw, this
            // line is never reached.
            add("total_result", jsonObjectData.toString());

        } catch (JSONException e) {
            // A failed put only prints the stack trace, and the method returns normally with
            // nothing added.
            e.printStackTrace();
        }
    }
}
