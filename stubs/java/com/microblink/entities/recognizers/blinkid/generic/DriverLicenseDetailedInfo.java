// Stand-in for the document-scanner SDK, which no package registry serves: the driving-licence
// fields of a result. Tests build one with the public constructor.
package com.microblink.entities.recognizers.blinkid.generic;

public final class DriverLicenseDetailedInfo {

    private final String vehicleClass;
    private final String restrictions;
    private final String endorsements;

    public DriverLicenseDetailedInfo(String vehicleClass, String restrictions, String endorsements) {
        this.vehicleClass = vehicleClass == null ? "" : vehicleClass;
        this.restrictions = restrictions == null ? "" : restrictions;
        this.endorsements = endorsements == null ? "" : endorsements;
    }

    public String getVehicleClass() {
        return vehicleClass;
    }

    public String getRestrictions() {
        return restrictions;
    }

    public String getEndorsements() {
        return endorsements;
    }
}
