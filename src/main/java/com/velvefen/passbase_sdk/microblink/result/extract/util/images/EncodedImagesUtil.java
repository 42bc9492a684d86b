/*
 * Returns true only for a non-null image byte array holding at least one byte.
 */
package com.velvefen.passbase_sdk.microblink.result.extract.util.images;

public class EncodedImagesUtil {
    public static boolean shouldShowEncodedImageEntry(byte[] image) {
        return image != null && image.length > 0;
    }
}
