// Stand-in for the document-scanner SDK, which no package registry serves: the SDK's licence. The
// licence stays in force and this stand-in can validate no key, so every key is refused and the
// SDK stays unlicensed: recognizers recognize nothing. Refusing does not throw, so a scan screen
// still opens.
package com.microblink;

import android.content.Context;
import android.util.Log;

public final class MicroblinkSDK {

    private static final String TAG = "MicroblinkSDK";

    private static volatile boolean showTimeLimitedLicenseWarning = true;

    private MicroblinkSDK() {
    }

    public static void setShowTimeLimitedLicenseWarning(boolean show) {
        showTimeLimitedLicenseWarning = show;
    }

    /** Refuses the key: the SDK stays unlicensed. */
    public static void setLicenseKey(String licenseKey, String licensee, Context context) {
        Log.w(TAG, "Licence key for '" + licensee + "' refused: no key can be validated here,"
                + " so nothing will be recognized.");
    }

    /** Always false: no key and no setting licenses this stand-in. */
    public static boolean isLicensed() {
        return false;
    }
}
