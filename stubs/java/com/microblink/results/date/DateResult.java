// Stand-in for the document-scanner SDK, which no package registry serves: a date field as printed
// on the document and, when it could be parsed, as a Date. Tests build one with the public
// constructor.
package com.microblink.results.date;

public final class DateResult {

    private final String originalDateString;
    private final Date date;

    /** @param date null when the printed text could not be parsed */
    public DateResult(String originalDateString, Date date) {
        this.originalDateString = originalDateString == null ? "" : originalDateString;
        this.date = date;
    }

    /** A field with nothing printed: empty text and the date 0.0.0. */
    public static DateResult empty() {
        return new DateResult("", new Date(0, 0, 0));
    }

    public String getOriginalDateString() {
        return originalDateString;
    }

    /** Null only when built with a null date. */
    public Date getDate() {
        return date;
    }
}
