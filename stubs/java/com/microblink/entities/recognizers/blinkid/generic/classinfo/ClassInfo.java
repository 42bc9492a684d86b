// Stand-in for the document-scanner SDK, which no package registry serves: which country, region
// and kind of document a result was read from. Tests build one with the public constructor; a null
// argument becomes NONE.
package com.microblink.entities.recognizers.blinkid.generic.classinfo;

public final class ClassInfo {

    private final Country country;
    private final Region region;
    private final Type type;

    public ClassInfo(Country country, Region region, Type type) {
        this.country = country == null ? Country.NONE : country;
        this.region = region == null ? Region.NONE : region;
        this.type = type == null ? Type.NONE : type;
    }

    public Country getCountry() {
        return country;
    }

    public Region getRegion() {
        return region;
    }

    public Type getType() {
        return type;
    }
}
